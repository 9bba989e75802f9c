package com.ralriren.mule;

import com.ralriren.mule.ai.CrystiteDeduction;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lpsolve.LpSolve;
import lpsolve.LpSolveException;

/**
 * Columns are 1-based and laid out in blocks: 4 per tile (one per resource ordinal), then with EOS
 * another 4 per tile, then with LCT 4 per level for levels 1..numTiles()/3. Every buffer is sized
 * maxLength, so numVariables() must stay at or below 2048.
 */
public abstract class MuleLP {
	public static int maxLength=2048;
	/**
	 * IdentityMask[i]=i+1 lets a dense row array address columns 1..n directly.
	 */
	public static int[] IdentityMask=new int[maxLength];
	public static double[] ConstantOneConstraint=new double[maxLength];
	
	protected LpSolve lp;
	protected TreeMap<PlanetTile, Integer> tileIndex;
	protected int status;

	protected double row[]=new double[maxLength];
	protected int colMask[]=new int[maxLength];
	protected boolean Bvars[]=new boolean[maxLength];
	protected double Dvars[]=new double[maxLength];
	
	private boolean doIuseEOS;
	private boolean doIuseLCT;
	
	static {
		for (int i=0; i<maxLength; i++) { IdentityMask[i]=i+1; ConstantOneConstraint[i]=1.0; }
	}
	
	// constructor
	public MuleLP() {
		tileIndex=new TreeMap<PlanetTile, Integer>();
		status=-1;
		this.doIuseEOS=false;
		this.doIuseLCT=false;
	}
	
	public boolean useEOS() {
		return this.doIuseEOS;
	}
	
	public boolean useLCT() {
		return this.doIuseLCT;
	}
		
	protected int numTiles() {
		return tileIndex.size();
	}

	protected Set<PlanetTile> getTiles() {
		return tileIndex.keySet();
	}
	
	protected int numVariables() {
		int result=4*numTiles();
		if (this.doIuseEOS) result+=4*numTiles();
		if (this.doIuseLCT) result+=4*(numTiles()/3);
		
		return result;
	}
	
	// create an empty LP with one variable per tile/resource for use by subclasses
	protected boolean makeNewLP(Collection<PlanetTile> tiles, boolean doIuseEOS, boolean doIuseLCT) {
		tileIndex.clear();
		int index=0;
		for (PlanetTile tile : tiles) {
			tileIndex.put(tile, index++);
		}
		this.doIuseEOS=doIuseEOS;
		this.doIuseLCT=doIuseLCT;
		
		int numVars=numVariables();
		
		try {
			// The previous native model is freed before it is replaced. Tile indices follow the
			// iteration order of tiles, and the new model starts with no rows.
			if (lp!=null) lp.deleteLp();
			lp=LpSolve.makeLp(0, numVars);
			
			
			if (Properties.mule.debugLP) makeNames();
			else {
				lp.setVerbose(LpSolve.IMPORTANT);
			}
			
		} catch (LpSolveException e) {
			System.err.println("Error in MuleLP.makeNewLP: "+e.toString());
			return false;
		}
		
		return true;
	}

	// solve LP with standard settings; timeout is specified in seconds
	protected int solveLP(int timeout) throws LpSolveException {
		int presolveLevel=LpSolve.PRESOLVE_ROWS | LpSolve.PRESOLVE_COLS | LpSolve.PRESOLVE_ELIMEQ2;
		// Presolve is skipped in debug mode so the names from makeNames stay on unchanged columns.
		if (!Properties.mule.debugLP) lp.setPresolve(presolveLevel | lp.getPresolve(), 0);
		lp.setTimeout(timeout);
		return lp.solve();
	}

	// take a tile and resource and return the appropriate LP column index
	protected int getColIndex(PlanetTile tile, Resource resource) {
		// Example: tile index 2 with resource ordinal 1 gives 4*2+1+1=10. The tile must be one
		// passed to makeNewLP, or unboxing the missing index throws.
		return 4*tileIndex.get(tile)+resource.ordinal()+1;
	}
	
	// take a tile and resource and return the appropriate LP column index
	protected int getEOSIndex(PlanetTile tile, Resource resource) {
		return 4*numTiles()+getColIndex(tile, resource);
	}

	// take a tile and resource and return the appropriate LP column index
	protected int getLCTIndex(Resource resource, int num) {
		// num runs from 1 to numTiles()/3. Example with 10 tiles, no EOS, ordinal 2 and num 3:
		// 40+8+2+1=51.
		return (this.useEOS() ? 8 : 4)*(numTiles())+4*(num-1)+resource.ordinal()+1;
	}
	
	// create and return an array of booleans specifying what on/off values are in the current solution, if any
	public boolean[] getSolutionVector(int numVars) throws LpSolveException {
		for (int i=0; i<maxLength; i++) {
			Bvars[i]=false;
			Dvars[i]=0.0;
		}
		
		// Dvars and Bvars are shared buffers. The returned array is overwritten by the next call
		// here or by getVectorFromMap, so callers must copy whatever they keep.
		lp.getVariables(Dvars);
		int index=1;
		// Presolve can drop columns, so values come back in presolved order. getOrigIndex maps
		// each one back to its original 1-based column, and the loop stops at the first 0 or once
		// past the remaining columns.
		int next=lp.getOrigIndex(lp.getNrows()+index);
		while ((next>0) && (index<=lp.getNcolumns())) {
			Bvars[next-1]=Dvars[index-1] > 0.0;
			next=lp.getOrigIndex(lp.getNrows()+(++index));
		}

		return Bvars;
	}
	
	// Verify that solution is actually feasible, return true if it is, false otherwise
	protected boolean isFeasible(double[] sol) throws LpSolveException {
		int count=lp.getNcolumns();
		int constraints=lp.getNrows();
		boolean result=true;
		// Stops at the first violated row. Rows of any other type leave the result unchanged.
		for (int i=1; result && (i<=constraints); i++) {
			switch (lp.getConstrType(i)) {
				case LpSolve.GE:
					result=lp.getConstrValue(i, count, sol, IdentityMask) >= lp.getRh(i);
					break;
				case LpSolve.LE:
					result=lp.getConstrValue(i, count, sol, IdentityMask) <= lp.getRh(i);
					break;
				case LpSolve.EQ:
					result=lp.getConstrValue(i, count, sol, IdentityMask) == lp.getRh(i);
					break;
			}
		}
		
		return result;
	}
	
	// take a Map of tile/resource pairs and return a double array of values that corresponds to an LP solution vector
	public double[] getVectorFromMap(Collection<PlanetTile> tiles, Map<PlanetTile, Resource> assignments) throws LpSolveException {
		for (int i=0; i<maxLength; i++) Dvars[i]=0.0;
		for (PlanetTile tile : tiles) {
			Resource resource=assignments.get(tile);
			if (resource!=null) {
				Dvars[getColIndex(tile, resource)-1]=1.0;
			}
		}
		
		if (this.useEOS()) {
			// process adjacent pairs
			for (PlanetTile tile1 : tiles) {
				for (PlanetTile tile2 : tiles) {
					Resource res1=assignments.get(tile1);
					Resource res2=assignments.get(tile2);
					
					// Only orthogonal neighbours count, matching the adjacency rows in
					// makeEOSConstraints.
					if ((res1!=null) && (res2!=null) && (MuleMath.tileDistance(tile1, tile2)==1) && (res1==res2)) {
						Dvars[getEOSIndex(tile1, res1)-1]=1.0;
					}
				}
			}
		}
		
		if (this.useLCT()) {
			int Bvars[]=new int[4];
			for (int i=0; i<4; i++) Bvars[i]=0;
			
			// tally up per-resource tiles
			for (int i=0; i<numTiles(); i++) {
				for (int j=0; j<4; j++) {
					// Here j doubles as the resource ordinal, matching the layout of getColIndex.
					if (Dvars[4*i+j]>0.0) {
						Bvars[j]++;
					}
				}
			}
			
			// set appropriate LCT variables
			for (Resource res : Resource.values()) {
				// The level is the tile count divided by 3, rounded down. 7 tiles of a resource
				// switch on level 2 only, and 2 tiles switch on none.
				int index=Bvars[res.ordinal()]/3;
				if (index>0) Dvars[getLCTIndex(res, index)-1]=1.0;
			}
		}
		
		return Dvars;
	}

	// create full set of names for an LP retaining ILP indices for use in debugging
	protected void makeNames() throws LpSolveException {
		for(PlanetTile tile: getTiles()) {
			for (Resource resource : Resource.values()) {
				int index=getColIndex(tile, resource);
				StringBuilder sb=new StringBuilder(resource.name().substring(0,1));
				// The name is the resource's first letter plus the tile index + 1. For example,
				// column 10 gives ceil(2.5)=3.
				sb.append((int)Math.ceil(0.25*index));
				lp.setColName(index, sb.toString());
			}
		}

		if (this.useEOS()) {
			for(PlanetTile tile: getTiles()) {
				for (Resource resource : Resource.values()) {
					int index=getEOSIndex(tile, resource);
					StringBuilder sb=new StringBuilder(resource.name().substring(0,1));
					sb.append("B");
					sb.append((int)Math.ceil(0.25*(index-4*numTiles())));
					lp.setColName(index, sb.toString());
				}
			}
		}
		
		if (this.useLCT()) {
			for (int i=0; i<numTiles()/3; i++) {
				for (Resource resource : Resource.values()) {
					int index=getLCTIndex(resource, i+1);
					StringBuilder sb=new StringBuilder(resource.name().substring(0,1));
					sb.append("L");
					sb.append(i+1);
					lp.setColName(index, sb.toString());
				}
			}
		}
	}
	
	// make all variables integer-only so we always get useful results and never fractional parts
	protected void makeIP() throws LpSolveException {
		for (int i=0; i<4*numTiles(); i++) {
			this.lp.setInt(i+1, true);
		}
		// note LCTs must be integer, too
		for (int i=(this.useEOS() ? 8 : 4)*numTiles(); i < lp.getNcolumns(); i++) {
			this.lp.setInt(i+1, true);
		}
	}
	
	// add necessary time-related constraints to a Linear Programming problem
	protected void makeTimeConstraints(int workers, int intentions, int enthusiasm) throws LpSolveException {
		//////////////////////////////////////////////
		// constrain time for smiths already on a landclaim
		int index=0;
		for (PlanetTile t : getTiles()) {
			if (!t.isEmpty()) {
				colMask[index++]=getColIndex(t, t.getFactory().getResource());
			}
		}
		// At most `workers` existing factories may change. With 5 occupied tiles and 2 workers, at
		// least 3 must keep their current resource.
		lp.addConstraintex(index, ConstantOneConstraint, colMask, LpSolve.GE, index-workers);

		//////////////////////////////////////////////
		// constrain time for smiths working empty tiles
		index=0;
		for (PlanetTile t : getTiles()) {
			if (t.isEmpty()) {
				for (Resource res : Resource.values()) {
					colMask[index++]=getColIndex(t, res);
				}
			}
		}
		// Limits how many empty tiles may receive a resource.
		lp.addConstraintex(index, ConstantOneConstraint, colMask, LpSolve.LE, intentions);

		//////////////////////////////////////////////
		// constrain that total number of tiles smiths are working this turn must not exceed some limit
		index=0;
		for (PlanetTile t1 : getTiles()) {
			for (Resource res : Resource.values()) {
				if ((PlanetTile.getResourceFromTile(t1)!=res)) {
					colMask[index++]=getColIndex(t1, res);
				}
			}
		}
		// Counts every column except the one for the resource that getResourceFromTile gives for
		// the tile.
		lp.addConstraintex(index, ConstantOneConstraint, colMask, LpSolve.LE, enthusiasm);
	}

	// Constrain that each tile must have only 0 or 1 resource attribute
	protected void makeTileConstraints() throws LpSolveException {
		for(PlanetTile tile: getTiles()) {
			for (Resource resource : Resource.values()) {
				colMask[resource.ordinal()]=getColIndex(tile, resource);
			}
			// Each tile takes at most one resource.
			lp.addConstraintex(4, ConstantOneConstraint, colMask, LpSolve.LE, 1.0);
		}
		
		if (this.useEOS()) makeEOSConstraints();

		if (this.useLCT()) makeLCTConstraints();
	}
	
	protected void makeResourceThresholdConstraint(Resource res, int threshold, CrystiteDeduction crystiteOddsGrid, boolean asGoal) throws LpSolveException {
		// weighted production of the resource, constrained against the threshold
		for (int i=0; i<MuleLP.maxLength; i++) row[i]=0.0;
		for(PlanetTile tile: getTiles()) {
			row[getColIndex(tile, res)-1]=(res!=Resource.Crystite ? tile.getYieldPotential(res) : crystiteOddsGrid.getDeduction(tile));
			if (this.useEOS()) {
				row[getEOSIndex(tile, res)-1]=1.0;
			}
		}
		if (this.useLCT()) {
			for (int i=0; i<numTiles()/3; i++) {
				row[getLCTIndex(res, i+1)-1]=(i+1)*(i+1)*3;
			}
		}
		
		// LCT level k weighs 3k², so level 2 adds 12, and an EOS bonus adds 1 per tile.
		lp.addConstraintex(numVariables(), row, IdentityMask, (asGoal ? LpSolve.GE : LpSolve.LE), threshold);
	}

	// constraint to make sure we get enough energy
	protected void makeEnergyConstraint(int energy) throws LpSolveException {
		//////////////////////////////////////////////
		// don't allow tiles that raise profits without producing energy
		int index=0;
		for (PlanetTile t : getTiles()) {
			for (Resource res : Resource.values()) {
				if (res!=Resource.Energy) colMask[index++]=getColIndex(t, res);
			}
		}
		// Caps the number of tiles assigned any resource other than Energy.
		lp.addConstraintex(index, ConstantOneConstraint, colMask, LpSolve.LE, energy);
	}
	
	// constraints to limit river tiles so they dont waste time
	protected void makeRiverConstraints() throws LpSolveException {
		//////////////////////////////////////////////
		// don't allow rivers to be Crystite or Smithore
		for (PlanetTile t : getTiles()) {
			// A food yield potential of 4 marks a river tile here. Its Crystite and Smithore
			// columns, and their EOS columns when EOS is used, are pinned to 0.
			if (t.getYieldPotential(Resource.Food)==4) {
				colMask[0]=getColIndex(t, Resource.Crystite);
				lp.addConstraintex(1, ConstantOneConstraint, colMask, LpSolve.EQ, 0.0);
				if (this.useEOS()) {
					colMask[0]=getEOSIndex(t, Resource.Crystite);
					lp.addConstraintex(1, ConstantOneConstraint, colMask, LpSolve.EQ, 0.0);
				}
				colMask[0]=getColIndex(t, Resource.Smithore);
				lp.addConstraintex(1, ConstantOneConstraint, colMask, LpSolve.EQ, 0.0);
				if (this.useEOS()) {
					colMask[0]=getEOSIndex(t, Resource.Smithore);
					lp.addConstraintex(1, ConstantOneConstraint, colMask, LpSolve.EQ, 0.0);
				}
			}
		}
	}
	
	// constraint to limit time spent making future energy
	protected void makeFutureEnergyConstraint(int effectiveEnergy) throws LpSolveException {
		// Every base column starts at -1 and the energy columns are then overwritten by their
		// yield, so each non-energy tile costs one unit. An energy tile with yield 3 nets +3, and
		// a food tile nets -1.
		for (int i=0; i<MuleLP.maxLength; i++) row[i]=(i<4*numTiles() ? -1 : 0);
		for (PlanetTile tile : getTiles()) {
			row[getColIndex(tile, Resource.Energy)-1]=tile.getYieldPotential(Resource.Energy);
			if (this.useEOS()) row[getEOSIndex(tile, Resource.Energy)-1]=1.0;
		}
		if (this.useLCT()) {
			for (int i=0; i<numTiles()/3; i++) {
				row[getLCTIndex(Resource.Energy, i+1)-1]=(i+1)*(i+1)*3;
			}
		}
		lp.addConstraintex(numVariables(), row, IdentityMask, LpSolve.GE, effectiveEnergy);
	}
	
	// constraint to require that number of smiths on landclaims plus bought smiths must be enough to produce the desired tiles
	protected void makeMuleConstraint(int numSmiths) throws LpSolveException {
		// use MULEs -- current number of landclaims plus bought smiths must be enough to produce the desired tiles
		int currSmiths=0;
		for (PlanetTile t : getTiles()) {
			if (!t.isEmpty()) currSmiths++;
		}
		// Total assigned tiles cannot exceed current factories plus bought smiths.
		lp.addConstraintex(4*numTiles(), ConstantOneConstraint, IdentityMask, LpSolve.LE, currSmiths+numSmiths);
	}
	
	// constraint for money available
	protected void makeMoneyConstraint(int cost, int money) throws LpSolveException {
		// constraint to ensure that we have enough money
		int cumCost=0;
		for(PlanetTile tile: getTiles()) {
			if (!tile.isEmpty()) cumCost+=tile.getFactory().getResource().equipmentCost+cost;
			for (Resource resource : Resource.values()) {
				row[getColIndex(tile, resource)-1]=resource.equipmentCost+cost;
			}
		}
		// Current factories' costs are added to the budget, so keeping an existing assignment is
		// paid for by its own cost.
		lp.addConstraintex(4*numTiles(), row, IdentityMask, LpSolve.LE, cumCost+money);
	}
	
	// extra constraints for ranged bonus
	private void makeEOSConstraints() throws LpSolveException {
		// constraint for each distinct tile/resource pair to ensure that if the eos var is on, then the tile's own var must also be on
		for(PlanetTile tile: getTiles()) {
			for (Resource resource : Resource.values()) {
				row[0]=1;
				row[1]=-1;
				colMask[0]=getColIndex(tile, resource);
				colMask[1]=getEOSIndex(tile, resource);
				// Encodes base - eos >= 0: the bonus column can be on only when the tile's own
				// column is on.
				lp.addConstraintex(2, row, colMask, LpSolve.GE, 0.0);
			}
		}
		
		// constraint for each distinct tile/resource pair to ensure that if the eos var is on, then at least one adjacent tile must have the same resource
		for(PlanetTile tile: getTiles()) {
			for (Resource resource : Resource.values()) {
				int index=0;
				for (PlanetTile t : getTiles()) {
					if (MuleMath.tileDistance(tile, t)==1) {
						row[index]=1.0;
						colMask[index++]=getColIndex(t, resource);
					}
				}
				row[index]=-1.0;
				colMask[index++]=getEOSIndex(tile, resource);
				// A tile with no neighbours gets only -eos >= 0, which forces its bonus off.
				lp.addConstraintex(index, row, colMask, LpSolve.GE, 0.0);
			}
		}
	}
	
	// extra constraints for LCT bonus
	private void makeLCTConstraints() throws LpSolveException {
		
		// if an LCT indicator variable is on, the resource must be on at least the required number of tiles
		int index=0;
		for (int i=0; i<numTiles()/3; i++) {
			for (Resource res : Resource.values()) {
				int nStep=0;
								
				for (PlanetTile tile : getTiles()) {
					row[nStep]=1.0;
					colMask[nStep++]=getColIndex(tile, res);
				}
				
				row[nStep]=-3*(i+1);
				colMask[nStep++]=getLCTIndex(res, i+1);
				// Level k requires at least 3k tiles of that resource.
				lp.addConstraintex(nStep, row, colMask, LpSolve.GE, 0.0);
			}
		}
		
		// constrain that at most one LCT indicator variable can be active for any given resource
		for (Resource res : Resource.values()) {
			index=0;
			for (int i=0; i<numTiles()/3; i++) {
				colMask[index++]=getLCTIndex(res, i+1);
			}
			
			// At most one level may be on per resource, so level bonuses never stack.
			lp.addConstraintex(index, ConstantOneConstraint, colMask, LpSolve.LE, 1.0);
		}
	}
}
