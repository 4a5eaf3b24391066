/*
 * Counts values into fixed-width bins (default 15 bins of 50 from 0). Counts keep adding into one
 * array across calls, and the caller gets that array itself.
 */
package ZalteTra;

public class RicordiHistogram {

	private final int lowLimit;
	private final int binWidth;
	private final int nBins;
	private int[] h;
	
	public RicordiHistogram()
	{
		binWidth = 50;
		lowLimit = 0;
		nBins = 15;
		h = new int[nBins];
	}
	
	
	public RicordiHistogram(int lowLimit, int binWidth, int nBins)
	{
		this.lowLimit = lowLimit;
		this.binWidth = binWidth;
		this.nBins = nBins;
		h = new int[nBins];
	}
	
	public int[] getHistogram(double x[]){
		for (int i = 0 ; i != x.length; i++){
			// Each bin's upper edge is inclusive: width 50 puts 150 in (150-1)/50 = bin 2 and 151
			// in bin 3. Anything past the top goes into the last bin.
			int idx = Math.min(((int)Math.ceil(x[i])-lowLimit-1) / binWidth, nBins-1);
			h[idx]++;
    	}
		return h;
	}

}
