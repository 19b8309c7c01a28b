package com.synevio.mobimap;

import javax.microedition.lcdui.Graphics;

public class MapOverlay
{
	static short[] route;
	static int routeLength;
	private static int startNode;
	private static String startName, endName;
	private static int routeCost;
	private static int targetInfo[]; // result of snapping the selected target to the road network
	private static int endX, endY, startX, startY; // map coordinates of the route end points
	static final int TYPE_NONE = 0;
	static final int TYPE_STREET = 1;
	static final int TYPE_ADDRESS = 2;
	static final int TYPE_POI = 3;
	/**
	 * selected packs the type in the top byte and the item below it: page in bits 16–23, index in
	 * the low 16. For example, 0x04030005 is type 4, page 3, index 5. Types 4 and 16 are snapped
	 * to a segment and type 1 is a node id. Any other type returns TYPE_ADDRESS as an error code.
	 */
	static int selectTarget(int selected)
	{
		int errorCode = TYPE_NONE;
		int selectedType = selected >> 24;
		int item = selected & 0xffffff;
		int itemPage = item >> 16;
		int itemIndex = item & 0xffff;
		// Cleared so that a node target (type 1) seeds the search from startNode alone.
		targetInfo = null;
		switch (selectedType)
		{
		case 4:
			targetInfo = snapToRoad(MapCanvas.iconX[itemPage][itemIndex],
					MapCanvas.iconY[itemPage][itemIndex]);
			startNode = targetInfo[0];
			endX = targetInfo[3];
			endY = targetInfo[4];
			startName = MapSyncTask.getItemName(item >> 16, item & 0xffff);
			break;
		case 1:
			startNode = item;
			startName = MapSyncTask.getRouteLabel(startNode);
			endX = MapCanvas.nodeX[startNode];
			endY = MapCanvas.nodeY[startNode];
			break;
		case 16:
			targetInfo = snapToRoad(MapCanvas.labelX[itemPage][itemIndex],
					MapCanvas.labelY[itemPage][itemIndex]);
			startNode = targetInfo[0];
			endX = targetInfo[3];
			endY = targetInfo[4];
			startName = MapSyncTask.describeRoute(itemPage, itemIndex);
			break;
		default:
			errorCode = TYPE_ADDRESS;
		}
		return errorCode;
	}
	static boolean hasTarget()
	{
		// Node 0 means no target. searchRoute also uses 0 to end the parent chain.
		return startNode != 0;
	}
	static void clearRoute()
	{
		route = null;
	}
	/**
	 * Returns TYPE_STREET when start or target is missing, TYPE_POI when the search runs out of
	 * memory, and TYPE_NONE otherwise.
	 */
	static int computeRoute(int target, boolean focus, boolean mayBacktrack)
	{
		int errorCode = TYPE_NONE;
		if (startNode > 0 && target > 0)
		{
			try {
				searchRoute(target, focus, mayBacktrack);
			} catch (OutOfMemoryError e) {
				errorCode = TYPE_POI;
			}
		} else
			errorCode = TYPE_STREET;
		// Frees the per-search arrays whatever the outcome.
		System.gc();
		return errorCode;
	}
	// when focus is set, segment directions are respected
	static void searchRoute(int target, boolean focus, boolean mayBacktrack)
	{
		// nodeFlags is 1 for destination nodes, -1 once settled and 0 otherwise. heapIndex is -1
		// for nodes not queued. Each node is queued at most once, so nodeCount slots suffice.
		int nodeCount = MapCanvas.nodeCount; 
		short[] pathNode = new short[nodeCount];
		short[] heapIndex = new short[nodeCount];
		byte[] nodeFlags = new byte[nodeCount];
		for (int i = 0; i < nodeCount; i++)
		{
			nodeFlags[i] = 0;
			heapIndex[i] = -1;
		}
		// target uses the packing of selectTarget. Type 2 flags every route node of the label with
		// a matching id.
		int objType = target >> 24;
		int objIndex = target & 0xffffff;
		startX = startY = -1;
		int pageId, indexInPage;
		int snapInfo[] = null; // result of snapping the target to the road network
		switch (objType)
		{
		case 4:
			pageId = objIndex >> 16;
			indexInPage = objIndex & 0xffff;
			snapInfo = snapToRoad(MapCanvas.iconX[pageId][indexInPage],
					MapCanvas.iconY[pageId][indexInPage]);
			endName = MapSyncTask.getItemName(pageId, indexInPage);
			break;
		case 1:
			nodeFlags[objIndex] = 1;
			endName = MapSyncTask.getRouteLabel(objIndex);
			break;
		case 16:
			pageId = objIndex >> 16;
			indexInPage = objIndex & 0xffff;
			snapInfo = snapToRoad(MapCanvas.labelX[pageId][indexInPage],
					MapCanvas.labelY[pageId][indexInPage]);
			endName = MapSyncTask.describeRoute(pageId, indexInPage);
			break;
		case 2:
			for (int i = 0; i < MapCanvas.labelCount; i++)
			{
				if (MapCanvas.labelIds[i] == objIndex)
				{
					int firstRouteEntry = MapCanvas.routeStart[i];
					int lastRouteEntry = MapCanvas.routeStart[i+1];
					for (int j = firstRouteEntry; j < lastRouteEntry; j++)
						nodeFlags[MapCanvas.routeNodes[j] & 0x3fff] = 1;
					endName = MapSyncTask.getStreetName(objIndex);
					break;
				}
			}
			break;
		}
		if (snapInfo != null) // mark the end nodes of the segment nearest to the target
		{
			// snapInfo holds both segment ends, style bits 13–14 of the segment and the snapped
			// point.
			int snapMode = snapInfo[2]; // mode
			startX = snapInfo[3];
			startY = snapInfo[4];
			// With focus and mode 1 or 2, only one end is a destination: node [0] for mode 1, node
			// [1] for mode 2.
			final boolean demoTargets = (snapMode==1 || snapMode==2) && focus;
			if (demoTargets)
				if ((snapMode&1)>0)
					nodeFlags[snapInfo[0]] = 1;
				else
					nodeFlags[snapInfo[1]] = 1;
			else
			{
				nodeFlags[snapInfo[0]] = 1;
				nodeFlags[snapInfo[1]] = 1;
			}
			// With focus and mode 3, no stretch from the snapped point is drawn or costed.
			if (focus && snapMode==3)
				startX = -1;
		}
		int heapCost[] = new int[nodeCount]; // queue entry costs
		short[] heapNode = new short[nodeCount]; // queue entry node ids
		short[] heapFrom = new short[nodeCount]; // queue entry parent ids
		// the queue is an array kept sorted by cost; entries before parentIndex are settled
		int heapSize = 1;
		int parentIndex = 0;
		// Without a snapped start, the search begins at startNode. Otherwise it begins at one or
		// both segment ends, each costed by its offset to endX/endY.
		if (targetInfo == null)
		{
			heapCost[0] = 0;
			heapNode[0] = (short)startNode;
			heapFrom[0] = 0;
			heapIndex[startNode] = 0;
		} else {
			int demoTargets = targetInfo[2];
			if (focus && (demoTargets==1 || demoTargets==2))
					if ((demoTargets&1)>0)
						seedNode(heapIndex, heapCost, heapNode, heapFrom, targetInfo[1], 0);
					else
						seedNode(heapIndex, heapCost, heapNode, heapFrom, targetInfo[0], 0);
			else
			{
				seedNode(heapIndex, heapCost, heapNode, heapFrom, targetInfo[0], 0);
				seedNode(heapIndex, heapCost, heapNode, heapFrom, targetInfo[1], 1);
				// The two seeds occupy slots 0 and 1, the cheaper first.
				if (heapCost[0] > heapCost[1]) {
					seedNode(heapIndex, heapCost, heapNode, heapFrom, targetInfo[1], 0);
					seedNode(heapIndex, heapCost, heapNode, heapFrom, targetInfo[0], 1);
				}
				heapSize++;
			}
		}
		short nodeId = 0;
		short parentId = 0;
		int nodeCost = 0;
		short nearestId = 0;
		// cheapest-first search until a flagged destination node is reached
		while (heapSize > parentIndex)
		{
			nodeCost = heapCost[parentIndex];
			nodeId = heapNode[parentIndex];
			parentId = heapFrom[parentIndex];
			parentIndex++;
			// Parent links are recorded on settling. Seeds have parent 0, which ends the walk
			// back.
			pathNode[nodeId] = parentId;
			if (nodeFlags[nodeId] > 0)
			{
				// If the queue empties first, nearestId stays 0.
				nearestId = nodeId;
				break;
			}
			nodeFlags[nodeId] = -1;
			for (int i = MapCanvas.edgeStart[nodeId]; i < MapCanvas.edgeStart[nodeId + 1]; i++)
			{  
				// The low 15 bits are the node id. A negative ref is what mayBacktrack looks at.
				short neighborId = (short)(MapCanvas.edgeWeights[i] & 0x7fff);
				if (nodeFlags[neighborId] >= 0)
				{
					int styleParm = (MapCanvas.edgeStyles[i] >> 13) & 3;
					// With focus, style bit 2 bars leaving along this segment.
					if (!focus || (styleParm & 2) <= 0) 
						heapSize = relaxEdge(heapNode,heapFrom,heapCost,parentIndex,heapSize,
								            nodeId,nodeCost,neighborId,heapIndex, mayBacktrack && (MapCanvas.edgeWeights[i] < 0));
				}
			}
			// These are incoming segments. With focus, the neighbor's segment back to this node
			// must exist and have style bit 1 clear.
			for (int i = MapCanvas.nodeRows[nodeId]; i < MapCanvas.nodeRows[nodeId + 1]; i++)
			{  
				short neighborId = (short)(MapCanvas.edgeLengths[i]&0x7fff);
				if (nodeFlags[neighborId] >= 0)
				{
					// incoming segments are checked from the neighbor's side
					boolean reversed = false;
					if (focus)
					{
						int j;
						boolean noEnter = true;
						for (j = MapCanvas.edgeStart[neighborId]; j < MapCanvas.edgeStart[neighborId + 1]; j++)
						{
							if ((MapCanvas.edgeWeights[j] & 0x7fff) == nodeId)
							{
								int styleParm = (MapCanvas.edgeStyles[j]>>13)&3;
								reversed = (MapCanvas.edgeWeights[j]<0);
								if ((styleParm&1) == 0)
									noEnter = false;
								break;
							}
						}
						if (noEnter)
							continue;
					}
					heapSize = relaxEdge(heapNode,heapFrom,heapCost,parentIndex,heapSize,
							nodeId,nodeCost,neighborId, heapIndex, mayBacktrack && reversed);
				}
			}
		}
		// route[0] is the destination reached and the last entry is on the start side. routeCost
		// uses plain edge lengths, without the doubling applied during search.
		route = new short[nodeCount];
		routeLength = 0;
		routeCost = 0;
		nodeId = nearestId;
		// follow the parent links back to the start
		while (true)
		{
			route[routeLength++] = nodeId;
			parentId = nodeId;
			nodeId = pathNode[nodeId];
			if (nodeId > 0)
				routeCost += edgeCost(nodeId, parentId);
			if (nodeId == 0)
				break;
		}
		// Adds the stretches from the route ends to the snapped points.
		if (endX > 0)
			routeCost += MapSyncTask.isqrt(endX - MapCanvas.nodeX[route[routeLength-1]],
					endY - MapCanvas.nodeY[route[routeLength-1]]);
		if (startX > 0)
			routeCost += MapSyncTask.isqrt(startX - MapCanvas.nodeX[route[0]],
					startY - MapCanvas.nodeY[route[0]]);
		routeCost *= MapCanvas.metersPerPixel;
		snapInfo = null;
	}
	private static void seedNode(short heapIndex[], int heapCost[], short heapNode[], short heapFrom[],
			int seedNode, int seedIndex)
	{
		heapNode[seedIndex] = (short)seedNode;
		heapCost[seedIndex] = MapSyncTask.isqrt(MapCanvas.nodeX[seedNode] - endX,
				MapCanvas.nodeY[seedNode] - endY);
		heapFrom[seedIndex] = 0;
		heapIndex[seedNode] = (short)seedIndex;
	}
	/**
	 * Inserts randId, or moves it earlier, in the cost-sorted unsettled range [nodeIndex,
	 * heapSize) when the new cost is lower. Shifting starts at its old slot, so the old entry is
	 * overwritten, and heapIndex follows each shifted node. Returns the new size.
	 */
	private static int relaxEdge(short[] heapNodes, short[] heapParents,
			int heapCosts[], int nodeIndex, int heapSize, short srcId, int srcCost,
			short randId, short[] heapIndex, boolean isDirected)
	{
		  int edgeCost = edgeCost(srcId, randId);
			if (!isDirected)
				edgeCost <<= 1; // other edges cost double
			int randCost = srcCost + edgeCost;
			
			int randIndex = heapIndex[randId];
			if (randIndex < 0 || heapCosts[randIndex] > randCost)
			{
				int newIndex;
				int lower = heapSize, upper;
				upper = nodeIndex; // minIndex
				if (randCost < heapCosts[upper])
					newIndex = upper;
				else
				if (randCost > heapCosts[lower - 1])
					newIndex = lower;
				else
					while (true)
					{
						// Finds the first entry costing more than randCost, so equal costs keep
						// their order.
						int middle = (upper + lower) >> 1;
						boolean moreCost = randCost < heapCosts[middle]; 
						if (moreCost)
							lower = middle;
						else
							upper = middle;
						if ((lower - upper) <= 1)
						{
							newIndex = lower;
							break;
						}
					}
				int currentIndex = randIndex==-1?heapSize:randIndex;
				for (int i=currentIndex;i > newIndex;i--)
				{
					heapNodes[i] = heapNodes[i-1];
					heapCosts[i] = heapCosts[i-1];
					heapParents[i] = heapParents[i-1];
					heapIndex[heapNodes[i]]++;
				}
				heapNodes[newIndex] = randId;
				heapCosts[newIndex] = randCost;
				heapParents[newIndex] = srcId;
				heapIndex[randId] = (short)newIndex;
				if (randIndex == -1)
					heapSize++;
			}
		return heapSize;
	}
	static int edgeCost(int node1, int node2) {
		return MapSyncTask.isqrt(MapCanvas.nodeX[node2] - MapCanvas.nodeX[node1],
				MapCanvas.nodeY[node2] - MapCanvas.nodeY[node1]);
	}
	private static int nearestNode(int x, int y)
	{
		int nearestNode = 0;
		int nearestDistance = (1<<16) - 1;
		for (int i = 0; i < MapCanvas.nodeCount; i++)
		{
			// Manhattan distance is a cheap prefilter. Only nodes under 500 get isqrt, so far
			// nodes compete with their larger Manhattan value.
			int cost = MapSyncTask.manhattanDistance(x - MapCanvas.nodeX[i], y - MapCanvas.nodeY[i]);
			if (cost < 500)
				cost = MapSyncTask.isqrt(x - MapCanvas.nodeX[i], y - MapCanvas.nodeY[i]);
			if (cost < nearestDistance)
			{
				nearestDistance = cost;
				nearestNode = i;
			}
		}
		return nearestNode;
	}
	private static int[] snapToRoad(int x1, int y1)
	{
		long minRatio = (1 << 24) - 1;
		int[] result = new int[5];
		// coordinates are scaled by 256 for precision
		int sourceX = x1 << 8; 
		int sourceY = y1 << 8;
		// Node 0 is never considered.
		for (int i = 1; i < MapCanvas.nodeCount; i++)
		{
			int node1X = MapCanvas.nodeX[i] << 8;
			int node1Y = MapCanvas.nodeY[i] << 8;
			// Skips nodes more than 100000 scaled units away by Manhattan distance, about 390 map
			// units.
			if (MapSyncTask.manhattanDistance(node1X - sourceX,
					node1Y - sourceY) > 100000)
				continue;
			for (int j = MapCanvas.edgeStart[i]; j< MapCanvas.edgeStart[i + 1];j++)
			{
				int node2 = MapCanvas.edgeWeights[j] & 0x7fff;
				int node2X = MapCanvas.nodeX[node2] << 8;
				int node2Y = MapCanvas.nodeY[node2] << 8;
				long segLengthPrecise = hypotenuse(node1X - node2X, node1Y - node2Y);
				if (segLengthPrecise==0)
					continue;
				long A = hypotenuse(sourceX - node1X, sourceY - node1Y);
				// distances to both ends relative to the segment length; smallest for the closest segment
				long minRatioImprovement = (A + hypotenuse(sourceX - node2X,
						sourceY - node2Y))<<8;
				// A point on the segment gives A + B equal to its length, a ratio of 256. The
				// ratio grows as the point moves off the segment.
				minRatioImprovement /= segLengthPrecise;
				if (minRatioImprovement < minRatio)
				{
					minRatio = minRatioImprovement;
					result[0] = i;
					result[1] = node2;
					result[2] = (MapCanvas.edgeStyles[j] >> 13) & 3;
					int resultX, resultY;
					// The snapped point lies on the segment at distance A from node1. Segments of
					// 10 scaled units or less use node1 shifted by one.
					resultX = (segLengthPrecise > 10)?(int)((long)node1X +
							(node2X - node1X) * A/segLengthPrecise):node1X+1;
					resultY = (segLengthPrecise > 10)?(int)((long)node1Y +
							(node2Y - node1Y) * A/segLengthPrecise):node1Y+1;
					result[3] = resultX>>8;
					result[4] = resultY>>8;
			}
		}
		}
		// With no segment in range, both ends become the nearest node and the snapped point stays
		// 0. The endX and startX > 0 checks then skip the stretch.
		if (result[0] == 0)
			result[1] = result[0] = nearestNode(x1, y1);
		return result;
	}
	static long hypotenuse(long x1, long x2)
	{
		// integer square root of x1*x1 + x2*x2
		long sqn = x1*x1 + x2*x2; 
		if (sqn <= 1)
			return sqn;
		long last;
		last = sqn;
		long helper = sqn; 
		// Newton steps with halves rounded up; the loop stops once the estimate stops falling.
		do {
			last = helper;
			helper = sqn / last + last;
			helper = (helper >> 1) + (helper & 1); 
		} while (helper < last);
		return last; 
	}
	static void drawRoute(Graphics g)
	{
		g.setColor(0xff);
		if (route != null)
		{
			for (int i = 1; i<routeLength; i++)
			{
				short node1 = route[i-1];
				short node2 = route[i];
				short x1 = MapCanvas.nodeX[node1];
				short y1 = MapCanvas.nodeY[node1];
				short x2 = MapCanvas.nodeX[node2];
				short y2 = MapCanvas.nodeY[node2];
				g.drawLine(toScreenX(x1),toScreenY(y1),toScreenX(x2),toScreenY(y2));
			}
			if (startX > 0)
				g.drawLine(toScreenX(MapCanvas.nodeX[route[0]]),toScreenY(MapCanvas.nodeY[route[0]]),
						toScreenX(startX),toScreenY(startY));
			if (endX > 0)
				g.drawLine(toScreenX(MapCanvas.nodeX[route[routeLength-1]]),toScreenY(MapCanvas.nodeY[route[routeLength-1]]),
						toScreenX(endX),toScreenY(endY));
		}
		// Marks the selected point with a 9-pixel cross.
		if (startNode != 0)
		{
			int x = toScreenX(endX);
			int y = toScreenY(endY);
			g.fillRect(x - 4, y - 1, 9, 2);
			g.fillRect(x - 1, y - 4, 2, 9);
		}
	}
	static int toScreenX(int x)
	{
		return (x-MapCanvas.viewX)/MapCanvas.zoom;
	}
	static int toScreenY(int y)
	{
		// Map y grows upward, so it is flipped against the screen height.
		return MapCanvas.screenHeight - (y-MapCanvas.viewY)/MapCanvas.zoom;
	}
	static String describeRoute()
	{
		// The cost is rounded down to tens, so 1234 shows as 1230.
		return route==null?msrt.strings[89]:msrt.strings[90]+" \"" + startName + "\" - \"" + endName
		+ "\". " + msrt.strings[91] + (routeCost/10)*10;
	}
}
