package com.ralriren.mule.ai;

import com.ralriren.mule.ai.PathFindingGraph.Edge;
import com.ralriren.mule.ai.PathFindingGraph.Node;
import com.ralriren.mule.model.util.Vec2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * A path finder, basically a wrapper that takes care of the
 * "execution of the A* search algorithm".
 */
public final class PathFinder
{
	// Helper working objects (to avoid new/delete churning)
	private PriorityQueue<Node>	openSet;
	private NodeComparator		nodeComparator;
	private boolean[]			inOpenSet;
	private boolean[]			inClosedSet;
	private float[]				scoreG;
	private float[]				scoreF;
	private Node[]				cameFrom;
	private int[]				openedNodes;
	private int					numOpenedNodes;

	/**
	 * Create a new path finder
	 */
	public PathFinder()
	{
		nodeComparator = new NodeComparator();
		// The comparator reads this finder's scoreF, so a node's score must be written before the
		// node is added to the queue.
		openSet = new PriorityQueue<Node>(150, nodeComparator);
	}

	/**
	 * Find a path from start to goal
	 * 
	 * @param start
	 *            Start position
	 * @param startInShop
	 *            Is the start position inside the shop area?
	 * @param goal
	 *            Goal position
	 * @param goalInShop
	 *            Is the goal position inside the shop area?
	 * @param graph
	 *            The search graph/map
	 * @return The path, or no path if no path was found
	 */
	public Path findPath(Vec2 start, boolean startInShop, Vec2 goal, boolean goalInShop, PathFindingGraph graph)
	{
		// An empty path means a blocked endpoint or no route.
		Path path = new Path();

		Node startNode = graph.getNodeAtPosition(start, startInShop);
		Node goalNode = graph.getNodeAtPosition(goal, goalInShop);

		if (!startNode.isReachable() || !goalNode.isReachable())
		{
			// Can't find a path to/from a node that is blocked
			return path;
		}

		nodeComparator.goal = goalNode;

		// Helper arrays are indexed by node index and only ever grow. They persist between
		// searches, and cleanup resets only the entries a search touched.
		if (inOpenSet == null || inOpenSet.length < graph.numNodes())
		{
			// Reallocate helper arrays

			int numNodes = graph.numNodes();

			inOpenSet = new boolean[numNodes];
			inClosedSet = new boolean[numNodes];
			scoreG = new float[numNodes];
			scoreF = new float[numNodes];
			cameFrom = new Node[numNodes];
			openedNodes = new int[numNodes];

			Arrays.fill(inOpenSet, false);
			Arrays.fill(inClosedSet, false);
			Arrays.fill(scoreG, 0);
			Arrays.fill(scoreF, 0);
			Arrays.fill(cameFrom, null);
		}

		numOpenedNodes = 0;

		// The cost of going from start to start is zero.
		scoreG[startNode.getIndex()] = 0;

		// The score of the first node is only the heuristic scoreF
		scoreF[startNode.getIndex()] = graph.getHeuristic(startNode.getIndex(), goalNode.getIndex());
		inOpenSet[startNode.getIndex()] = true;
		openSet.add(startNode);
		// inOpenSet stays true after a node is polled, so each index is recorded at most once.
		// numNodes slots are therefore enough, and cleanup resets exactly these entries.
		openedNodes[numOpenedNodes++] = startNode.getIndex();

		while (!openSet.isEmpty())
		{
			Node currentNode = openSet.poll();
			int currentNodeIndex = currentNode.getIndex();

			// The goal is tested when it is polled, not when it is discovered, so its recorded
			// route is the cheapest one found by then.
			if (currentNode == goalNode)
			{
				// This must run before cleanup, which clears cameFrom.
				constructPath(path, goalNode, start, startInShop, goal, goalInShop);

				cleanup();
				return path;
			}

			inClosedSet[currentNodeIndex] = true;

			for (Edge edge : currentNode.getEdges())
			{
				Node neighbor = edge.getNeighbor();
				int neighborIndex = neighbor.getIndex();

				// Ignore already evaluated neighbor
				if (inClosedSet[neighborIndex])
				{
					continue;
				}

				// The <= below lets equal-cost routes replace the parent too, so the latest one
				// found wins.
				float tentativeScoreG = scoreG[currentNodeIndex] + edge.weight;
				if (!inOpenSet[neighborIndex])
				{
					// Discover a new node
					cameFrom[neighborIndex] = currentNode;
					scoreG[neighborIndex] = tentativeScoreG;
					scoreF[neighborIndex] = tentativeScoreG + graph.getHeuristic(neighborIndex, goalNode.getIndex());
					inOpenSet[neighborIndex] = true;
					openSet.add(neighbor);
					openedNodes[numOpenedNodes++] = neighborIndex;
				}
				else if (tentativeScoreG <= scoreG[neighborIndex])
				{
					// This path is the best until now. Record it!
					cameFrom[neighborIndex] = currentNode;
					scoreG[neighborIndex] = tentativeScoreG;
					scoreF[neighborIndex] = tentativeScoreG + graph.getHeuristic(neighborIndex, goalNode.getIndex());

					// Re-insert so the queue picks up the changed f score
					openSet.remove(neighbor);
					openSet.add(neighbor);
				}
			}
		}

		// No path found, failure
		cleanup();
		return path;
	}

	/**
	 * The result is the exact start position, the intermediate graph nodes, then the exact end
	 * position. The start and goal nodes themselves are replaced by the given positions. If start
	 * and goal share a node, the path is just those two positions.
	 */
	private void constructPath(Path path, Node endNode, Vec2 start, boolean startInShop, Vec2 end, boolean endInShop)
	{
		path.add(new PathNode(end, endInShop));

		Node backTrackNode = cameFrom[endNode.getIndex()];
		while (backTrackNode != null)
		{
			Node prev = cameFrom[backTrackNode.getIndex()];
			// Only the start node has no parent, so this drops it.
			if (prev != null)
			{
				path.add(new PathNode(backTrackNode));
			}

			backTrackNode = prev;
		}

		path.add(new PathNode(start, startInShop));

		Collections.reverse(path);
	}

	private void cleanup()
	{
		openSet.clear();

		for (int i = 0; i < numOpenedNodes; ++i)
		{
			int n = openedNodes[i];

			inClosedSet[n] = false;
			inOpenSet[n] = false;
			cameFrom[n] = null;
		}
		numOpenedNodes = 0;
	}

	/**
	 * Sorting function for priority queue
	 */
	private final class NodeComparator implements Comparator<Node>
	{
		public Node	goal;

		@Override
		public int compare(Node node1, Node node2)
		{
			float scoreA = scoreF[node1.getIndex()];
			float scoreB = scoreF[node2.getIndex()];

			// Order so node with lowest score comes first
			if (scoreA < scoreB)
			{
				return -1;
			}
			else if (scoreA > scoreB)
			{
				return 1;
			}
			else
			{
				// Equal scores are ordered by index so the polling order is deterministic. 0 is
				// returned only for the same node.
				if (node1.getIndex() < node2.getIndex())
				{
					return -1;
				}
				else if (node1.getIndex() > node2.getIndex())
				{
					return 1;
				}
				else
				{
					return 0;
				}
			}
		}
	}

	/**
	 * A node in a path
	 */
	public static final class PathNode
	{
		public final Vec2	pos;
		public final boolean	inShop;

		/**
		 * Shares the node's Vec2 instead of copying it.
		 */
		protected PathNode(PathFindingGraph.Node node)
		{
			this.pos = node.getPos();
			this.inShop = node.isInShop();
		}

		protected PathNode(Vec2 pos, boolean inShop)
		{
			this.pos = new Vec2(pos);
			this.inShop = inShop;
		}
	}

	/**
	 * A path
	 */
	public static final class Path extends ArrayList<PathNode>
	{
		private static final long	serialVersionUID	= 1L;

		protected Path()
		{
			super();
		}
	}
}
