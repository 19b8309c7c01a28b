package com.synevio.mobimap;

import javax.microedition.lcdui.Graphics;

public class MapOverlay
{
	static short[] route;
	static int routeLength;
	private static int startNode;
	private static String startName, endName;
	private static int routeCost;
	private static int startSnap[]; // result of snapping the selected start to the road network
	private static int startPointX, startPointY, goalPointX, goalPointY; // map coordinates of the route end points
	static final int RESULT_OK = 0;
	static final int ERROR_NO_ENDPOINT = 1;
	static final int ERROR_UNSUPPORTED = 2;
	static final int ERROR_OUT_OF_MEMORY = 3;
	/**
	 * selected packs the type in the top byte and the item below it: page in bits 16–23, index in
	 * the low 16. For example, 0x04030005 is type 4, page 3, index 5. Types 4 and 16 are snapped
	 * to a segment and type 1 is a node id. Any other type returns ERROR_UNSUPPORTED.
	 */
	static int selectStart(int selected)
	{
		int errorCode = RESULT_OK;
		int selectedType = selected >> 24;
		int item = selected & 0xffffff;
		int itemPage = item >> 16;
		int itemIndex = item & 0xffff;
		// Cleared so that a node start (type 1) seeds the search from startNode alone.
		startSnap = null;
		switch (selectedType)
		{
		case 4:
			startSnap = snapToRoad(MapCanvas.iconX[itemPage][itemIndex],
					MapCanvas.iconY[itemPage][itemIndex]);
			startNode = startSnap[0];
			startPointX = startSnap[3];
			startPointY = startSnap[4];
			startName = MapSyncTask.getItemName(item >> 16, item & 0xffff);
			break;
		case 1:
			startNode = item;
			startName = MapSyncTask.getNodeName(startNode);
			startPointX = MapCanvas.nodeX[startNode];
			startPointY = MapCanvas.nodeY[startNode];
			break;
		case 16:
			startSnap = snapToRoad(MapCanvas.labelX[itemPage][itemIndex],
					MapCanvas.labelY[itemPage][itemIndex]);
			startNode = startSnap[0];
			startPointX = startSnap[3];
			startPointY = startSnap[4];
			startName = MapSyncTask.describeLabel(itemPage, itemIndex);
			break;
		default:
			errorCode = ERROR_UNSUPPORTED;
		}
		return errorCode;
	}
	static boolean hasStart()
	{
		// Node 0 means no start. searchRoute also uses 0 to end the parent chain.
		return startNode != 0;
	}
	static void clearRoute()
	{
		route = null;
	}
	/**
	 * Returns ERROR_NO_ENDPOINT when start or target is missing, ERROR_OUT_OF_MEMORY when the
	 * search runs out of memory, and RESULT_OK otherwise.
	 */
	static int computeRoute(int target, boolean focus, boolean mayBacktrack)
	{
		int errorCode = RESULT_OK;
		if (startNode > 0 && target > 0)
		{
			try {
				searchRoute(target, focus, mayBacktrack);
			} catch (OutOfMemoryError e) {
				errorCode = ERROR_OUT_OF_MEMORY;
			}
		} else
			errorCode = ERROR_NO_ENDPOINT;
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
		// target uses the packing of selectStart. Type 2 flags every node of the street polylines
		// with a matching id.
		int objType = target >> 24;
		int objIndex = target & 0xffffff;
		goalPointX = goalPointY = -1;
		int pageId, indexInPage;
		int goalSnap[] = null; // result of snapping the target to the road network
		switch (objType)
		{
		case 4:
			pageId = objIndex >> 16;
			indexInPage = objIndex & 0xffff;
			goalSnap = snapToRoad(MapCanvas.iconX[pageId][indexInPage],
					MapCanvas.iconY[pageId][indexInPage]);
			endName = MapSyncTask.getItemName(pageId, indexInPage);
			break;
		case 1:
			nodeFlags[objIndex] = 1;
			endName = MapSyncTask.getNodeName(objIndex);
			break;
		case 16:
			pageId = objIndex >> 16;
			indexInPage = objIndex & 0xffff;
			goalSnap = snapToRoad(MapCanvas.labelX[pageId][indexInPage],
					MapCanvas.labelY[pageId][indexInPage]);
			endName = MapSyncTask.describeLabel(pageId, indexInPage);
			break;
		case 2:
			for (int i = 0; i < MapCanvas.streetCount; i++)
			{
				if (MapCanvas.streetNameIds[i] == objIndex)
				{
					int firstRouteEntry = MapCanvas.streetStart[i];
					int lastRouteEntry = MapCanvas.streetStart[i+1];
					for (int j = firstRouteEntry; j < lastRouteEntry; j++)
						nodeFlags[MapCanvas.streetNodes[j] & 0x3fff] = 1;
					endName = MapSyncTask.getStreetName(objIndex);
					break;
				}
			}
			break;
		}
		if (goalSnap != null) // mark the end nodes of the segment nearest to the target
		{
			// goalSnap holds both segment ends, style bits 13–14 of the segment and the snapped
			// point.
			int snapMode = goalSnap[2];
			goalPointX = goalSnap[3];
			goalPointY = goalSnap[4];
			// With focus and mode 1 or 2, only one end is a destination: node [0] for mode 1, node
			// [1] for mode 2.
			final boolean oneEndOnly = (snapMode==1 || snapMode==2) && focus;
			if (oneEndOnly)
				if ((snapMode&1)>0)
					nodeFlags[goalSnap[0]] = 1;
				else
					nodeFlags[goalSnap[1]] = 1;
			else
			{
				nodeFlags[goalSnap[0]] = 1;
				nodeFlags[goalSnap[1]] = 1;
			}
			// With focus and mode 3, no stretch from the snapped point is drawn or costed.
			if (focus && snapMode==3)
				goalPointX = -1;
		}
		int heapCost[] = new int[nodeCount]; // queue entry costs
		short[] heapNode = new short[nodeCount]; // queue entry node ids
		short[] heapFrom = new short[nodeCount]; // queue entry parent ids
		// the queue is an array kept sorted by cost; entries before parentIndex are settled
		int heapSize = 1;
		int parentIndex = 0;
		// Without a snapped start, the search begins at startNode. Otherwise it begins at one or
		// both segment ends, each costed by its offset to startPointX/startPointY.
		if (startSnap == null)
		{
			heapCost[0] = 0;
			heapNode[0] = (short)startNode;
			heapFrom[0] = 0;
			heapIndex[startNode] = 0;
		} else {
			int startMode = startSnap[2];
			if (focus && (startMode==1 || startMode==2))
					if ((startMode&1)>0)
						seedNode(heapIndex, heapCost, heapNode, heapFrom, startSnap[1], 0);
					else
						seedNode(heapIndex, heapCost, heapNode, heapFrom, startSnap[0], 0);
			else
			{
				seedNode(heapIndex, heapCost, heapNode, heapFrom, startSnap[0], 0);
				seedNode(heapIndex, heapCost, heapNode, heapFrom, startSnap[1], 1);
				// The two seeds occupy slots 0 and 1, the cheaper first.
				if (heapCost[0] > heapCost[1]) {
					seedNode(heapIndex, heapCost, heapNode, heapFrom, startSnap[1], 0);
					seedNode(heapIndex, heapCost, heapNode, heapFrom, startSnap[0], 1);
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
				short neighborId = (short)(MapCanvas.edgeTargets[i] & 0x7fff);
				if (nodeFlags[neighborId] >= 0)
				{
					int styleParm = (MapCanvas.edgeStyles[i] >> 13) & 3;
					// With focus, style bit 2 bars leaving along this segment.
					if (!focus || (styleParm & 2) <= 0) 
						heapSize = relaxEdge(heapNode,heapFrom,heapCost,parentIndex,heapSize,
								            nodeId,nodeCost,neighborId,heapIndex, mayBacktrack && (MapCanvas.edgeTargets[i] < 0));
				}
			}
			// These are incoming segments. With focus, the neighbor's segment back to this node
			// must exist and have style bit 1 clear.
			for (int i = MapCanvas.inEdgeStart[nodeId]; i < MapCanvas.inEdgeStart[nodeId + 1]; i++)
			{  
				short neighborId = (short)(MapCanvas.inEdgeSources[i]&0x7fff);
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
							if ((MapCanvas.edgeTargets[j] & 0x7fff) == nodeId)
							{
								int styleParm = (MapCanvas.edgeStyles[j]>>13)&3;
								reversed = (MapCanvas.edgeTargets[j]<0);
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
		if (startPointX > 0)
			routeCost += MapSyncTask.isqrt(startPointX - MapCanvas.nodeX[route[routeLength-1]],
					startPointY - MapCanvas.nodeY[route[routeLength-1]]);
		if (goalPointX > 0)
			routeCost += MapSyncTask.isqrt(goalPointX - MapCanvas.nodeX[route[0]],
					goalPointY - MapCanvas.nodeY[route[0]]);
		routeCost *= MapCanvas.metersPerPixel;
		goalSnap = null;
	}
	private static void seedNode(short heapIndex[], int heapCost[], short heapNode[], short heapFrom[],
			int seedNode, int seedIndex)
	{
		heapNode[seedIndex] = (short)seedNode;
		heapCost[seedIndex] = MapSyncTask.isqrt(MapCanvas.nodeX[seedNode] - startPointX,
				MapCanvas.nodeY[seedNode] - startPointY);
		heapFrom[seedIndex] = 0;
		heapIndex[seedNode] = (short)seedIndex;
	}
	/**
	 * Inserts neighborId, or moves it earlier, in the cost-sorted unsettled range [nodeIndex,
	 * heapSize) when the new cost is lower. Shifting starts at its old slot, so the old entry is
	 * overwritten, and heapIndex follows each shifted node. Returns the new size.
	 */
	private static int relaxEdge(short[] heapNodes, short[] heapParents,
			int heapCosts[], int nodeIndex, int heapSize, short srcId, int srcCost,
			short neighborId, short[] heapIndex, boolean isDirected)
	{
		  int edgeCost = edgeCost(srcId, neighborId);
			if (!isDirected)
				edgeCost <<= 1; // other edges cost double
			int neighborCost = srcCost + edgeCost;
			
			int neighborIndex = heapIndex[neighborId];
			if (neighborIndex < 0 || heapCosts[neighborIndex] > neighborCost)
			{
				int newIndex;
				int lower = heapSize, upper;
				upper = nodeIndex; // minIndex
				if (neighborCost < heapCosts[upper])
					newIndex = upper;
				else
				if (neighborCost > heapCosts[lower - 1])
					newIndex = lower;
				else
					while (true)
					{
						// Finds the first entry costing more than neighborCost, so equal costs keep
						// their order.
						int middle = (upper + lower) >> 1;
						boolean moreCost = neighborCost < heapCosts[middle]; 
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
				int currentIndex = neighborIndex==-1?heapSize:neighborIndex;
				for (int i=currentIndex;i > newIndex;i--)
				{
					heapNodes[i] = heapNodes[i-1];
					heapCosts[i] = heapCosts[i-1];
					heapParents[i] = heapParents[i-1];
					heapIndex[heapNodes[i]]++;
				}
				heapNodes[newIndex] = neighborId;
				heapCosts[newIndex] = neighborCost;
				heapParents[newIndex] = srcId;
				heapIndex[neighborId] = (short)newIndex;
				if (neighborIndex == -1)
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
				int node2 = MapCanvas.edgeTargets[j] & 0x7fff;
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
		// 0. The startPointX and goalPointX > 0 checks then skip the stretch.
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
			if (goalPointX > 0)
				g.drawLine(toScreenX(MapCanvas.nodeX[route[0]]),toScreenY(MapCanvas.nodeY[route[0]]),
						toScreenX(goalPointX),toScreenY(goalPointY));
			if (startPointX > 0)
				g.drawLine(toScreenX(MapCanvas.nodeX[route[routeLength-1]]),toScreenY(MapCanvas.nodeY[route[routeLength-1]]),
						toScreenX(startPointX),toScreenY(startPointY));
		}
		// Marks the selected point with a 9-pixel cross.
		if (startNode != 0)
		{
			int x = toScreenX(startPointX);
			int y = toScreenY(startPointY);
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
