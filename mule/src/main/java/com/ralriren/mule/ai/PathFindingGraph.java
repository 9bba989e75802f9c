package com.ralriren.mule.ai;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Shop;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.Vec2;

import java.util.ArrayList;

/**
 * The search graph used for computer path finding
 */
public final class PathFindingGraph
{
	// Nodes indices:
	// 0 .. n-1: Indices in land nodes arrays
	// n .. m-1: Indices in shop nodes arrays

	private int						numLandNodesX, numLandNodesY;
	private float					landSpacingX, landSpacingY;
	private float					landStartX, landStartY;

	private ArrayList<Node>			landNodes;

	private final Node				crystiteNode;
	private final Node				smithoreNode;
	private final Node				energyNode;
	private final Node				foodNode;

	private final Node				assayNode;
	private final Node				landSaleNode;
	private final Node				pubNode;
	private final Node				muleStoreNode;

	private ArrayList<Node>			shopNodes;

	private ArrayList<Node>			landEnteranceNodes;
	private ArrayList<Node>			shopEnteranceNodes;

	// Enteranche directions
	public static final int			EAST					= 0;
	/**
	 * The direction constants double as indices into landEnteranceNodes and shopEnteranceNodes.
	 * EAST and NORTH also equal EDGE_X and EDGE_Y and are used in their place in the weight
	 * arrays.
	 */
	public static final int			NORTH					= 1;
	public static final int			WEST					= 2;
	public static final int			SOUTH					= 3;

	// Heustriscs lookup table
	private float[][]				heuristics;

	/**
	 * Each map tile is split into 4x4 land nodes spaced 16 apart and centred in their cells. Land
	 * node x=5 sits at wx = 8 + 5*16 = 88, in tile column 5/4 = 1.
	 */
	private static final int		landGranularity			= 4;

	// Move speed edge weights
	private static final float[]	edgeWeightLand			= new float[3];
	private static final float[]	edgeWeightObstacle1		= new float[3];
	private static final float[]	edgeWeightObstacle2		= new float[3];
	private static final int		EDGE_X					= 0;
	private static final int		EDGE_Y					= 1;
	private static final int		EDGE_DIAG				= 2;
	/**
	 * Read once at class load, whereas the land speed and calcHeuristics read their properties on
	 * each construction.
	 */
	private static final float		invShopSpeed			= 1.0f / Properties.mule.shopMovingSpeed;

	/**
	 * Land-node coordinates just outside the shop tile, plus the side they face.
	 */
	public final class Portal
	{
		int	x, y;
		int	direction;

		public Portal(int x, int y, int direction)
		{
			this.x = x;
			this.y = y;
			this.direction = direction;
		}
	}

	/**
	 * Create a new path finding graph
	 * 
	 * @param map
	 *            The search map
	 * @param shop
	 *            The shop layout info
	 */
	public PathFindingGraph(PlanetMap map, Shop shop)
	{
		// Order matters here. Land nodes must exist before the entrance lookups, and every land
		// node must exist before any shop node, because shop indices continue after them.
		ArrayList<Portal> portals = new ArrayList<Portal>();
		PlanetTile shopTile;
		ArrayList<Node> waypointNodes;

		// Create land nodes
		{
			numLandNodesX = map.getXSize() * landGranularity;
			numLandNodesY = map.getYSize() * landGranularity;
			landSpacingX = 16.0f;
			landSpacingY = 16.0f;
			landStartX = landSpacingX / 2;
			landStartY = landSpacingY / 2;

			landNodes = new ArrayList<Node>(numLandNodesX * numLandNodesY);
			shopTile = map.getShopTile();

			for (int y = 0; y < numLandNodesY; ++y)
			{
				for (int x = 0; x < numLandNodesX; ++x)
				{
					float wx = landStartX + x * landSpacingX;
					float wy = landStartY + y * landSpacingY;

					PlanetTile tile = map.getTile(x / landGranularity, y / landGranularity);

					boolean inCollision = tile.isInCollision(wx, wy);
					boolean reachable = true;
					// Shop-tile nodes are unreachable. Its border cells add portals to the
					// neighbour outside, and corner cells add two. Portals may lie off the map;
					// they are filtered when edges are added.
					if (tile == shopTile)
					{
						int subTileX = x % landGranularity;
						int subTileY = y % landGranularity;

						if (subTileX == 0)
						{
							portals.add(new Portal(x - 1, y, WEST));
						}
						else if (subTileX == landGranularity - 1)
						{
							portals.add(new Portal(x + 1, y, EAST));
						}

						if (subTileY == 0)
						{
							portals.add(new Portal(x, y - 1, NORTH));
						}
						else if (subTileY == landGranularity - 1)
						{
							portals.add(new Portal(x, y + 1, SOUTH));
						}

						reachable = false;
					}

					// The index equals the row-major position y*numLandNodesX + x, which
					// getLandNode relies on.
					int nodeIndex = landNodes.size();

					landNodes.add(new Node(nodeIndex, wx, wy, false, inCollision, reachable));
				}
			}

			// Create land enterance nodes
			landEnteranceNodes = new ArrayList<Node>(4);
			// Added in EAST, NORTH, WEST, SOUTH order to match the direction constants.
			landEnteranceNodes.add(getNodeAtPosition(map.getEastEnterance(), false));
			landEnteranceNodes.add(getNodeAtPosition(map.getNorthEnterance(), false));
			landEnteranceNodes.add(getNodeAtPosition(map.getWestEnterance(), false));
			landEnteranceNodes.add(getNodeAtPosition(map.getSouthEnterance(), false));
		}

		// Create shop nodes
		{
			shopNodes = new ArrayList<Node>();

			final float store1X = 52.0f;
			final float store1Y = 180.0f - 85.0f;
			final float store2X = 52.0f;
			final float store2Y = 180.0f + 83.0f;
			final float store3X = 153.0f;
			final float store3Y = 180.0f - 85.0f;
			final float store4X = 153.0f;
			final float store4Y = 180.0f + 83.0f;

			crystiteNode = createShopNode(store1X, store1Y);
			smithoreNode = createShopNode(store3X, store3Y);
			energyNode = createShopNode(290.0f, 180.0f - 85.0f);
			foodNode = createShopNode(389.0f, 180.0f - 85.0f);

			assayNode = createShopNode(store2X, store2Y);
			landSaleNode = createShopNode(store4X, store4Y);
			pubNode = createShopNode(290.0f, 180.0f + 83.0f);
			muleStoreNode = createShopNode(389.0f, 180.0f + 83.0f);

			// Create some waypoint nodes and connect them with edges
			waypointNodes = new ArrayList<Node>();

			// Waypoints lie along y=180 and are chained 0-1-2-3-4. Each counter node connects to
			// the waypoint sharing its x.
			waypointNodes.add(createShopNode(store1X, 180.0f));
			waypointNodes.add(createShopNode(store3X, 180.0f));
			waypointNodes.add(createShopNode(219.0f, 180.0f));
			waypointNodes.add(createShopNode(290.0f, 180.0f));
			waypointNodes.add(createShopNode(389.0f, 180.0f));

			// Create enterance/exit nodes
			shopEnteranceNodes = new ArrayList<Node>(4);
			// Same order: east (x 420), north (y 20), west (x 20), south (y 328).
			shopEnteranceNodes.add(createShopNode(420.0f, 180.0f));
			shopEnteranceNodes.add(createShopNode(219.0f, 20.0f));
			shopEnteranceNodes.add(createShopNode(20.0f, 180.0f));
			shopEnteranceNodes.add(createShopNode(219.0f, 328.0f));
		}

		// Calculate edge weights
		{
			// Weights are travel times, distance divided by speed. The arrays are static, so every
			// construction overwrites them.
			float invLandSpeed = 1.0f / Properties.mule.landMovingSpeed;
			float invObstacleFactor = 1.0f / Properties.mule.obstacleMovingSpeedFactor;

			// No obstacle + no obstacle
			edgeWeightLand[EAST] = landSpacingX * invLandSpeed;
			edgeWeightLand[NORTH] = landSpacingY * invLandSpeed;
			edgeWeightLand[EDGE_DIAG] = (float) (Math.sqrt(landSpacingX * landSpacingX + landSpacingY * landSpacingY) * invLandSpeed);

			// No obstacle + obstacle
			edgeWeightObstacle1[EAST] = edgeWeightLand[EAST] * (1.0f + invObstacleFactor) / 2.0f;
			edgeWeightObstacle1[NORTH] = edgeWeightLand[NORTH] * (1.0f + invObstacleFactor) / 2.0f;
			edgeWeightObstacle1[EDGE_DIAG] = edgeWeightLand[EDGE_DIAG] * (1.0f + invObstacleFactor) / 2.0f;

			// Obstacle + obstacle
			edgeWeightObstacle2[EAST] = edgeWeightLand[EAST] * invObstacleFactor;
			edgeWeightObstacle2[NORTH] = edgeWeightLand[NORTH] * invObstacleFactor;
			edgeWeightObstacle2[EDGE_DIAG] = edgeWeightLand[EDGE_DIAG] * invObstacleFactor;
		}

		// Create land pov node edges
		{
			int neighborhoodSize = 4;
			// Only the E, SE, S and SW neighbours are visited. createLandEdge adds both
			// directions, so each pair is linked exactly once.
			int[][] neigbours = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { 0 - 1, 1 } };
			int[] neigboursType = { EDGE_X, EDGE_DIAG, EDGE_Y, EDGE_DIAG };

			for (int y = 0; y < numLandNodesY; ++y)
			{
				for (int x = 0; x < numLandNodesX; ++x)
				{
					Node n0 = getLandNode(x, y);
					for (int i = 0; i < neighborhoodSize; ++i)
					{
						Node n1 = getLandNode(x + neigbours[i][0], y + neigbours[i][1]);
						if (n1 != null)
						{
							createLandEdge(n0, n1, neigboursType[i]);
						}
					}
				}
			}
		}

		// Create shop pov node edges
		{
			// Connect cudes nodes with some waypoints
			createShopEdge(crystiteNode, waypointNodes.get(0));
			createShopEdge(smithoreNode, waypointNodes.get(1));

			createShopEdge(energyNode, waypointNodes.get(3));
			createShopEdge(foodNode, waypointNodes.get(4));

			createShopEdge(assayNode, waypointNodes.get(0));
			createShopEdge(landSaleNode, waypointNodes.get(1));

			createShopEdge(pubNode, waypointNodes.get(3));
			createShopEdge(muleStoreNode, waypointNodes.get(4));

			// Connect waypoints with each other
			for (int i = 0; i < waypointNodes.size() - 1; ++i)
			{
				createShopEdge(waypointNodes.get(i), waypointNodes.get(i + 1));
			}

			// Enterances are above/below waypoints
			createShopEdge(shopEnteranceNodes.get(0), waypointNodes.get(4));
			createShopEdge(shopEnteranceNodes.get(1), waypointNodes.get(2));
			createShopEdge(shopEnteranceNodes.get(2), waypointNodes.get(0));
			createShopEdge(shopEnteranceNodes.get(3), waypointNodes.get(2));
		}

		{
			// shopLeft holds x values and shopRight holds y values: one before the tile, its first
			// cell, its last cell and one after.
			int shopLandX = shopTile.getPosX() * landGranularity;
			int shopLandY = shopTile.getPosY() * landGranularity;

			int[] shopLeft = { shopLandX - 1, shopLandX, shopLandX - 1 + landGranularity, shopLandX + landGranularity };
			int[] shopRight = { shopLandY - 1, shopLandY, shopLandY - 1 + landGranularity, shopLandY + landGranularity };

			// Each pair is two diagonal neighbours flanking one shop-tile corner, e.g. the nodes
			// above and left of the top-left cell. The edge between them would cut across the
			// unreachable tile.
			Node[][] shopCorners = { { getLandNode(shopLeft[1], shopRight[0]), getLandNode(shopLeft[0], shopRight[1]) }, { getLandNode(shopLeft[0], shopRight[2]), getLandNode(shopLeft[1], shopRight[3]) }, { getLandNode(shopLeft[2], shopRight[3]), getLandNode(shopLeft[3], shopRight[2]) }, { getLandNode(shopLeft[3], shopRight[1]), getLandNode(shopLeft[2], shopRight[0]) } };

			// Remove the diagonal edges that cut across the shop corners
			for (Node[] corner : shopCorners)
			{
				// Both directions are removed, since createLandEdge added both.
				for (int i = 0; i < 2; ++i)
				{
					Node n0 = corner[i];
					Node n1 = corner[(i + 1) % 2];

					// Find n1 in the edges of n0
					for (int e = 0; e < n0.edges.size(); ++e)
					{
						Edge edge = n0.edges.get(e);
						if (edge.neighbor == n1)
						{
							n0.edges.remove(e);
							break;
						}
					}
				}
			}
		}

		// Add portal edges along the shop borders
		{
			// Portal edges are one-way, from land to a shop entrance, and cost three land steps.
			float weight = 3 * edgeWeightLand[EAST];
			for (Portal portal : portals)
			{
				Node n0 = getLandNode(portal.x, portal.y);
				if (n0 != null && n0.isReachable())
				{
					n0.addEdge(new Edge(shopEnteranceNodes.get(portal.direction), weight));
				}
			}
		}

		// Connect all doors where they belong
		{
			for (int i = 0; i < 4; ++i)
			{
				Node ne = shopEnteranceNodes.get(i);
				Node ln = landEnteranceNodes.get(i);

				// Also one-way: leaving the shop always reaches the map's matching entrance node,
				// whichever portal was used to enter.
				ne.addEdge(new Edge(ln, 3 * edgeWeightLand[EAST]));
			}
		}

		calcHeuristics(map.getShopCenter());
	}

	// Create a new shop node with unblocked access
	private Node createShopNode(float x, float y)
	{
		// Numbering continues after the land nodes, so no land node may be added once shop nodes
		// exist.
		int nodeIndex = landNodes.size() + shopNodes.size();

		Node shopNode = new Node(nodeIndex, x, y, true, false, true);

		shopNodes.add(shopNode);

		return shopNode;
	}

	/**
	 * Only the upper triangle (i0 <= i1) is filled, and getHeuristic swaps its arguments to match.
	 * Memory is n*n floats: a 9x5-tile map gives 720 land + 17 shop nodes, about 543,000 floats.
	 */
	private void calcHeuristics(Vec2 shopCenter)
	{
		int n = landNodes.size() + shopNodes.size();

		heuristics = new float[n][n];

		float landTimeFactor = 1.0f / Properties.mule.landMovingSpeed;
		float shopTimeFactor = 1.0f / Properties.mule.shopMovingSpeed;

		for (int i0 = 0; i0 < landNodes.size(); ++i0)
		{
			for (int i1 = i0; i1 < landNodes.size(); ++i1)
			{
				Node n0 = landNodes.get(i0);
				Node n1 = landNodes.get(i1);

				float t = landTimeFactor * n0.pos.distance(n1.pos);

				heuristics[n0.index][n1.index] = t;
			}

			for (int i1 = 0; i1 < shopNodes.size(); ++i1)
			{
				Node n0 = landNodes.get(i0);
				Node n1 = shopNodes.get(i1);

				// Every shop node gets the same land-side estimate, the distance to the shop
				// centre at land speed. Land indices precede shop ones, so [land][shop] lies in
				// the filled half.
				float t = landTimeFactor * n0.pos.distance(shopCenter);

				heuristics[n0.index][n1.index] = t;
			}
		}

		for (int i0 = 0; i0 < shopNodes.size(); ++i0)
		{
			for (int i1 = i0; i1 < shopNodes.size(); ++i1)
			{
				Node n0 = shopNodes.get(i0);
				Node n1 = shopNodes.get(i1);

				float t = shopTimeFactor * n0.pos.distance(n1.pos);

				heuristics[n0.index][n1.index] = t;
			}
		}
	}

	/**
	 * Get the search heuristics (travel time) between two nodes in the graph
	 * 
	 * @param a
	 *            Start node index
	 * @param b
	 *            Goal node index
	 * @return Heuristic for search between a and b
	 */
	public float getHeuristic(int a, int b)
	{
		// Swap so a <= b, matching the half filled by calcHeuristics.
		if (a > b)
		{
			int tmp = a;
			a = b;
			b = tmp;
		}

		return heuristics[a][b];
	}

	/**
	 * Get the node closest to a position in either shop or land
	 * 
	 * @param pos
	 *            Position to find node for
	 * @param inShop
	 *            If true find a node in the shop, else outside the shop
	 * @return The closest node at that position
	 */
	public Node getNodeAtPosition(Vec2 pos, boolean inShop)
	{
		return getNodeAtPosition(pos.x, pos.y, inShop);
	}

	/**
	 * Get the node closest to a position in either shop or land
	 * 
	 * @param x
	 *            Position x coordinate to find node for
	 * @param y
	 *            Position y coordinate to find node for
	 * @param inShop
	 *            If true find a node in the shop, else outside the shop
	 * @return The closest node at that position
	 */
	public Node getNodeAtPosition(float x, float y, boolean inShop)
	{
		if (inShop)
		{
			// There are few shop nodes so it's ok to search them all
			float bestd = Float.MAX_VALUE;
			// shopNodes holds 17 nodes after construction, so besti is always set when this runs
			// later.
			int besti = -1;

			for (int i = 0; i < shopNodes.size(); ++i)
			{
				Node n = shopNodes.get(i);

				float d = MuleMath.distanceSquare(x, y, n.pos.x, n.pos.y);

				if (d < bestd)
				{
					bestd = d;
					besti = i;
				}
			}

			return shopNodes.get(besti);
		}
		else
		{
			// This inverts wx = landStartX + i*landSpacingX with rounding. Clamping maps off-map
			// positions to the border, and the result can be an unreachable shop-tile node.
			int i = MuleMath.clamp(Math.round((x - landStartX) / landSpacingX), 0, numLandNodesX - 1);
			int j = MuleMath.clamp(Math.round((y - landStartY) / landSpacingY), 0, numLandNodesY - 1);

			return getLandNode(i, j);
		}
	}

	private Node getLandNode(int x, int y)
	{
		if (x < 0 || x >= numLandNodesX)
		{
			return null;
		}
		else if (y < 0 || y >= numLandNodesY)
		{
			return null;
		}

		return landNodes.get(y * numLandNodesX + x);
	}

	private void createLandEdge(Node n0, Node n1, int type)
	{
		// Unreachable nodes get no land edges.
		if (!n0.isReachable() || !n1.isReachable())
		{
			return;
		}

		float weight = 0.0f;

		// Determine the edge weight based on possible collisions
		if (n0.inCollision && n1.inCollision)
		{
			weight = edgeWeightObstacle2[type];
		}
		else if (!n0.inCollision && !n1.inCollision)
		{
			weight = edgeWeightLand[type];
		}
		else
		{
			weight = edgeWeightObstacle1[type];
		}

		// Add edge to both nodes
		n0.addEdge(new Edge(n1, weight));
		n1.addEdge(new Edge(n0, weight));
	}

	private void createShopEdge(Node n0, Node n1)
	{
		// The weight is the travel time at shop speed.
		float weight = n0.pos.distance(n1.pos) * invShopSpeed;

		n0.addEdge(new Edge(n1, weight));
		n1.addEdge(new Edge(n0, weight));
	}

	/**
	 * The result is restricted to the tile's own 4x4 block, even when (x, y) lies outside it.
	 */
	public Node getClosestNode(PlanetTile tile, float x, float y)
	{
		int dx = tile.getPosX() * landGranularity;
		int dy = tile.getPosY() * landGranularity;

		int i = MuleMath.clamp(Math.round((x - landStartX) / landSpacingX), dx, dx + landGranularity - 1);
		int j = MuleMath.clamp(Math.round((y - landStartY) / landSpacingY), dy, dy + landGranularity - 1);

		return getLandNode(i, j);
	}

	/**
	 * A node on the search graph
	 */
	public final class Node
	{
		private int				index;
		private Vec2			pos;
		private boolean			inShop;
		private boolean			inCollision;
		private boolean			reachable;
		private ArrayList<Edge>	edges;

		public Node(int index, float x, float y, boolean inShop, boolean inCollision, boolean reachable)
		{
			this.index = index;
			this.pos = new Vec2(x, y);
			this.inShop = inShop;
			this.inCollision = inCollision;
			this.reachable = reachable;
			this.edges = new ArrayList<Edge>(8);
		}

		/**
		 * Get the postion of the node
		 * 
		 * @return Node position
		 */
		public Vec2 getPos()
		{
			return pos;
		}

		/**
		 * Get all edges attacked to the node
		 * 
		 * @return All edges from this node
		 */
		public ArrayList<Edge> getEdges()
		{
			// Returns the live list. The corner removal and portal edges in the constructor mutate
			// it directly.
			return edges;
		}

		/**
		 * Add edges to a node
		 * 
		 * @param edge
		 *            Edge to add
		 */
		protected void addEdge(Edge edge)
		{
			this.edges.add(edge);
		}

		/**
		 * @return The unique index of this node
		 */
		public int getIndex()
		{
			return index;
		}

		/**
		 * @return True if the node can be traversed, false otherwise
		 */
		public boolean isReachable()
		{
			return reachable;
		}

		/**
		 * @return True if the node in inside the shop, false if it's outside
		 * the shop
		 */
		public boolean isInShop()
		{
			return inShop;
		}
	}

	/**
	 * An edge on the search graph
	 */
	public final class Edge
	{
		protected Node	neighbor;
		protected float	weight;

		public Edge(Node neighbor, float weight)
		{
			this.neighbor = neighbor;
			this.weight = weight;
		}

		public Node getNeighbor()
		{
			return neighbor;
		}
	}

	/**
	 * Get all nodes in the world/land space
	 * 
	 * @return All land space nodes
	 */
	public ArrayList<Node> getLandNodes()
	{
		return landNodes;
	}

	/**
	 * Get all nodes in the shop space
	 * 
	 * @return All shop space nodes
	 */
	public ArrayList<Node> getShopNodes()
	{
		return shopNodes;
	}

	/**
	 * Get the total number of nodes in the graph
	 * 
	 * @return Total number of nodes
	 */
	public int numNodes()
	{
		return landNodes.size() + shopNodes.size();
	}

	public Node getCrystiteNode()
	{
		return crystiteNode;
	}

	public Node getSmithoreNode()
	{
		return smithoreNode;
	}

	public Node getEnergyNode()
	{
		return energyNode;
	}

	public Node getFoodNode()
	{
		return foodNode;
	}

	public Node getAssayNode()
	{
		return assayNode;
	}

	public Node getLandSaleNode()
	{
		return landSaleNode;
	}

	public Node getPubNode()
	{
		return pubNode;
	}

	public Node getMuleStoreNode()
	{
		return muleStoreNode;
	}
}
