package ZalteTra.colorcorrector;

/**
 * An RGB slice as three double channels, as ColorCorrector.normalize gives it.
 */
public class RGBDouble {

	private final double[][] channels;

	public RGBDouble(double[][] channels) {
		// The array is kept, not copied, so changes through getChannel reach it.
		this.channels = channels;
	}

	public double[] getChannel(int i) {
		return channels[i];
	}
}
