/*
 * Stand-in for the map service and the key service that the programs talk to (profile URLs [1],
 * [2] and [3]). It is not the real service: it reads each request as the programs write it and
 * answers with reply blocks computed from that request. The key service (path /key) is a licence
 * server, and this stand-in always refuses it.
 */
package mapservice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MapService implements HttpHandler {
	static final char SEPARATOR = '\u263C';

	/** Starts the stand-in on this machine: MapService [port], port 8642 by default. */
	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new MapService());
		server.start();
		return server;
	}

	/** One decoded request: the 13 header values and the payload fields. */
	static class Request {
		int[] header = new int[13];
		String[] fields;

		int op() {
			return header[1];
		}

		int x() {
			return header[7];
		}

		int y() {
			return header[8];
		}

		int zoom() {
			return header[9];
		}

		String street() {
			return fields.length > 0 ? fields[0] : ".";
		}

		String query() {
			return fields.length > 1 ? fields[1] : "";
		}

		/** The client's build; build 051226 reads block 11 as points and block 8 as pages. */
		boolean pointsClient() {
			return fields.length > 2 && fields[2].equals("051226");
		}

		/** The page a hypertext client asks for (its fourth field). */
		String page() {
			return fields.length > 3 ? fields[3] : "";
		}
	}

	/**
	 * Reads "d=<seed>X<v>X<v>...": each value is XOR-ed with a chain of hashes started by the seed.
	 * The sample maps use hash multiplier and addend 0, so the chain is 0 and the values come plain.
	 */
	static Request decode(String body) {
		String[] parts = body.substring(body.indexOf('=') + 1).split("X");
		Request r = new Request();
		int n = Math.min(13, parts.length - 1);
		for (int i = 0; i < n; i++)
			r.header[i] = Integer.parseInt(parts[1 + i].trim());
		StringBuffer text = new StringBuffer();
		for (int i = 14; i < parts.length; i++)
			text.append((char) Integer.parseInt(parts[i].trim()));
		r.fields = text.toString().split(String.valueOf(SEPARATOR), -1);
		return r;
	}

	public void handle(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		if (ex.getRequestURI().getPath().startsWith("/key")) {
			// the licence server's answer: always refused
			ex.sendResponseHeaders(403, -1);
			ex.close();
			return;
		}
		byte[] reply;
		try {
			reply = answer(decode(body.toString("ISO-8859-1")));
		} catch (RuntimeException e) {
			ex.sendResponseHeaders(400, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, reply.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** The reply blocks for one request, ended by block id -1. */
	static byte[] answer(Request r) throws IOException {
		Reply out = new Reply();
		switch (r.op()) {
		case 1:
			out.text("Object " + r.header[5] + " near " + r.x() + ", " + r.y() + ".");
			out.image(r.header[5]);
			break;
		case 2:
			out.text("Objects around " + r.x() + ", " + r.y() + ".");
			out.categories();
			out.objects(r, "Object", 64, 6);
			break;
		case 3:
			out.text("Street " + r.street() + ": house numbers.");
			out.labels(r);
			if (r.pointsClient())
				out.area(r);
			else
				out.polyline(r);
			break;
		case 4:
			out.text("Export of " + r.x() + ", " + r.y() + " at zoom " + r.zoom() + ".");
			break;
		case 5:
		case 6:
			out.text("More objects of category " + r.header[6] + ".");
			out.categories();
			out.objects(r, "More", r.op() == 6 ? 64 : r.header[6], 4);
			break;
		case 7:
			out.text("Found 3 for " + r.query() + ".");
			out.categories();
			out.objects(r, r.query(), 64, 3);
			break;
		case 8:
			out.page(r.page());
			break;
		case 11:
			if (r.pointsClient()) {
				out.text("Points around " + r.x() + ", " + r.y() + ".");
				out.points(r);
			} else {
				out.text("News for " + r.x() + ", " + r.y() + ".");
				out.view(r.x() + 128, r.y() + 128, r.zoom());
			}
			break;
		default:
			out.text("Unknown request " + r.op() + ".");
		}
		return out.end();
	}

	/** Writes blocks: short id, short length, then the block's bytes. */
	static class Reply {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		void block(int id, ByteArrayOutputStream b) throws IOException {
			out.writeShort(id);
			out.writeShort(b.size());
			b.writeTo(out);
		}

		byte[] end() throws IOException {
			out.writeShort(-1);
			return bytes.toByteArray();
		}

		void text(String s) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			new DataOutputStream(b).writeChars(s);
			block(1, b);
		}

		/** A small picture whose colour follows the object asked for. */
		void image(int seed) throws IOException {
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = img.getGraphics();
			g.setColor(new java.awt.Color(seed * 0x9E3779 & 0xFFFFFF));
			g.fillRect(0, 0, 16, 16);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", b);
			block(2, b);
		}

		/** House numbers 2, 4, ... along a line through the view centre (block 3). */
		void labels(Request r) throws IOException {
			int n = 4;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeShort(n);
			for (int i = 0; i < n; i++)
				d.writeShort(r.x() - 120 + 80 * i);
			for (int i = 0; i < n; i++)
				d.writeShort(r.y() + 10);
			for (int i = 0; i < n; i++)
				d.writeShort(-2 * (i + 1));
			d.writeShort(0);
			d.writeShort(0);
			block(3, b);
		}

		/** One polyline across the view centre (block 4). */
		void polyline(Request r) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			short[] rec = { (short) (r.x() - 150), (short) (r.y() - 5), (short) (r.x() + 150), (short) (r.y() + 5), 255, 0, 0, 0, 5, 300, 0 };
			d.writeShort(rec.length);
			for (int i = 0; i < rec.length; i++)
				d.writeShort(rec[i]);
			d.writeShort(1);
			d.writeShort(rec.length);
			block(4, b);
		}

		/** The same polyline in the record layout of build 051226: centre, half size, flags, colours. */
		void area(Request r) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			short[] rec = { (short) r.x(), (short) r.y(), 151, 6, 1, 255, 0, 0, 255, 0, 0, 1, 6, 300, 0 };
			d.writeShort(rec.length);
			for (int i = 0; i < rec.length; i++)
				d.writeShort(rec[i]);
			d.writeShort(1);
			d.writeShort(rec.length);
			block(4, b);
		}

		/** A hypertext page (block 8) naming the page asked for, with a link to the next one. */
		void page(String url) throws IOException {
			String path = url.substring(url.indexOf('/', url.indexOf("//") + 2));
			String text = "Page " + path + "\n^" + path + "/next^ Next page\n";
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeShort(0);
			d.writeShort(1);
			d.writeShort(text.length());
			d.writeChars(text);
			block(8, b);
		}

		/**
		 * Three points around the requested view (block 11), in latitude and longitude (1e-5
		 * degrees) worked out with the map's geo reference (its /d/v and metres per unit of /d/p).
		 */
		void points(Request r) throws IOException {
			java.io.DataInputStream geo = new java.io.DataInputStream(MapService.class.getResourceAsStream("/d/v"));
			long[] t = new long[6];
			for (int i = 0; i < 6; i++)
				t[i] = geo.readLong();
			geo.close();
			java.io.DataInputStream scale = new java.io.DataInputStream(MapService.class.getResourceAsStream("/d/p"));
			long metres = scale.readShort();
			scale.close();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeShort(3);
			for (int i = 0; i < 3; i++) {
				long x = r.x() + 100 * (i - 1), y = r.y() + 50 * i;
				d.writeInt((int) ((y * metres - t[5]) * 100000 / t[4]));
				d.writeInt((int) ((x * metres - t[2]) * 100000 / t[0]));
				d.writeShort(40);
				d.writeInt(1000 * i);
				d.writeShort(0);
				String name = "Point " + (i + 1);
				d.writeShort(name.length());
				d.writeChars(name);
			}
			block(11, b);
		}

		/**
		 * The category table merged into the program's (block 6). The service serves the same map
		 * as the program, so entries below 64 are the map's own (its /d/i, read from the classpath
		 * the stand-in runs with); entries up to 63 that the map lacks are empty, and entry 64,
		 * "Server objects", holds what the service adds, named in the service's own text.
		 */
		void categories() throws IOException {
			java.io.DataInputStream map = new java.io.DataInputStream(MapService.class.getResourceAsStream("/d/i"));
			int own = map.readShort();
			short[] names = new short[own + 1], icons = new short[own + 1], parents = new short[own], flags = new short[own];
			int[] colours = new int[own];
			for (int i = 0; i <= own; i++)
				names[i] = map.readShort();
			for (int i = 0; i <= own; i++)
				icons[i] = map.readShort();
			for (int i = 0; i < own; i++)
				colours[i] = map.readInt();
			for (int i = 0; i < own; i++)
				parents[i] = map.readShort();
			for (int i = 0; i < own; i++)
				flags[i] = map.readShort();
			map.close();
			String text = "Server objectsS";
			int c = 65;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeShort(c);
			// offsets of entries 64 and up count in the new text, which follows the program's
			for (int i = 0; i <= c; i++)
				d.writeShort(i < 64 ? names[Math.min(i, own)] : i == 64 ? 0 : 14);
			for (int i = 0; i <= c; i++)
				d.writeShort(i < 64 ? icons[Math.min(i, own)] : i == 64 ? 14 : 15);
			for (int i = 0; i < c; i++)
				d.writeInt(i < own ? colours[i] : 0x0000A0);
			// the empty entries hang below entry 63, out of every list
			for (int i = 0; i < c; i++)
				d.writeShort(i < own ? parents[i] : i < 64 ? 63 : 0);
			for (int i = 0; i < c; i++)
				d.writeShort(i < own ? flags[i] : 0);
			d.writeShort(text.length());
			d.writeChars(text);
			block(6, b);
		}

		/** n objects of a category, named after the request, placed around the view (block 5). */
		void objects(Request r, String name, int category, int n) throws IOException {
			StringBuffer text = new StringBuffer();
			short[] offsets = new short[n + 1];
			for (int i = 0; i < n; i++) {
				offsets[i] = (short) text.length();
				text.append(name).append(' ').append(i + 1);
			}
			offsets[n] = (short) text.length();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeShort(n);
			for (int i = 0; i < n; i++)
				d.writeShort(r.x() + 60 * (i % 3) - 60);
			for (int i = 0; i < n; i++)
				d.writeShort(r.y() + 60 * (i / 3) + 30);
			for (int i = 0; i < n; i++)
				d.writeShort(category);
			for (int i = 0; i < n; i++)
				d.writeShort(offsets[i]);
			d.writeShort(offsets[n]);
			for (int i = 0; i < n; i++)
				d.writeShort(1000 + r.op() * 100 + i);
			d.writeShort(text.length());
			d.writeChars(text.toString());
			block(5, b);
		}

		/** A new view (block 11). */
		void view(int x, int y, int zoom) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeShort(x);
			d.writeShort(y);
			d.writeShort(zoom);
			block(11, b);
		}
	}
}
