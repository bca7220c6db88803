/* 
 * PathNode - a node in a doubly linked path list
 */
public final class PathNode
{	
	int 
		posX = -1,
		posY = -1,
		targetX = -1,
		targetY = -1;
	
	PathNode 
		prev = null,
		next = null;
	
	/**
	 * The walk moves along x, then along y, adding Battle.map.tileCost for each tile entered. It
	 * then adds the Manhattan distance. Going from (0,0) to (2,1) sums (1,0), (2,0) and (2,1),
	 * then adds 3.
	 */
	public final int pathCost(int x, int y)	
	{						
		int cost = 0;
		
		int currX = posX;
		int currY = posY;	
		
		while(currX != x || currY != y)
		{
			if(currX < x)
				currX++;
			else if(currX > x)
				currX--;
			else if(currY < y)
				currY++;
			else if(currY > y)
				currY--;
			
			cost += Battle.map.tileCost(currX, currY);
		}
		
		cost += (abs(posX - x) + abs(posY - y));
		
		return cost;
	}	
	
	public static final int abs(int num)
	{
		if(num < 0)
			return -num;
		else
			return num;
	}
	
	/**
	 * The neighbours bypass this node, but its own prev and next stay set.
	 */
	public final void unlink()
	{
		if(next != null)
			next.prev = prev;
		if(prev != null)
			prev.next = next;
	}
	
	/**
	 * Walks backward through prev from this node.
	 */
	public final void unlinkAll()
	{
		PathNode currNode = this;
		
		while(currNode != null)
		{
			PathNode prevNode = currNode.prev;
			currNode.unlink();
			currNode = prevNode;
		}
	}
}
