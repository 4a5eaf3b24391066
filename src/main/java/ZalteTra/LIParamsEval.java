package ZalteTra;

import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

public class LIParamsEval {
	/**
	 * Volume in cubic microns of a 150 micron diameter sphere, about 1.767e6; each islet volume is
	 * divided by it to count islet equivalents.
	 */
	double VolumeSp150 = (4 / 3f * Math.pow(150 / 2f, 3) * Math.PI);

	// ATTRIBUTES
	double[] aScale;
	double[] bScale;
	double[] areaMikro; // area values in squre micrometers
	double[] lAvg;
	double[] eqRadius; // The radius of a circle having the same area
	double[] eqDiameter;

	double[] areaEllip;
	double[] volumeSph;
	double[] ieqPerRangeEll;
	double[] ieqPerRangeSph;
	double[] volumeEllip;

	double[] volumeEllip_uL;
	double[] volumeSph_uL;

	int[] hDiam; // The equivalent diameters histogram value
	int[] hLAvg; // The average particle sizes histogram value

	double sumVolumeEll;
	double sumVolumeSph;
	double sumAreaPixel;
	double sumAreaEll;

	double totIEQEll;

	// CONSTRUCTOR

	public LIParamsEval(ImagePlus img, float thrDiam, float dXpixNorm,
			float optMagnif) {
		/************************ Filter particles ***************************/
		ParticleFilter pfil = new ParticleFilter(thrDiam, dXpixNorm, optMagnif);
		ResultsTable rt = pfil.filterParticles(img);

		// Columns come from the filtered results table; Major and Minor are full axis lengths in
		// pixels, hence the halving below.
		float[] aVec = rt.getColumn(rt.getColumnIndex("Major"));
		float[] bVec = rt.getColumn(rt.getColumnIndex("Minor"));
		@SuppressWarnings("unused")
		float[] angleVec = rt.getColumn(rt.getColumnIndex("Angle"));
		float[] areaVec = rt.getColumn(rt.getColumnIndex("Area"));

		// pixel area in square microns used for scaling results
		double sPixNorm = Math.pow(dXpixNorm / optMagnif, 2);

		// Every per-particle array has one slot per filtered particle; an empty table leaves them
		// empty and all sums zero.
		int length = areaVec.length;
		areaEllip = new double[length];
		volumeEllip = new double[length];
		volumeEllip_uL = new double[length];
		lAvg = new double[length];
		aScale = new double[length];
		bScale = new double[length];
		areaMikro = new double[length];
		eqRadius = new double[length];
		eqDiameter = new double[length];
		volumeSph = new double[length];
		volumeSph_uL = new double[length];

		// *** Statistics evaluation ***

		for (int i = 0; i < areaVec.length; i++) {

			/*
			 * Evaluates elliptical area, volume and average values in different
			 * units.
			 */
			double a = aVec[i];
			double b = bVec[i];
			// Ellipse area uses half axes; for a=10, b=6 pixels that is 5*3*pi*sPixNorm.
			areaEllip[i] = (a / 2) * (b / 2) * Math.PI * sPixNorm;
			lAvg[i] = (dXpixNorm / optMagnif * (a + b)) / 2;
			// Prolate ellipsoid: the major half axis once and the minor half axis twice, scaled by
			// the cube of the pixel size at this magnification.
			volumeEllip[i] = 4 / 3f * Math.pow(dXpixNorm / optMagnif, 3) * (a / 2)
					* (b / 2) * (b / 2) * Math.PI;
			// Same volume with the pixel size divided by 1000 before cubing, so the result is in
			// cubic millimetres, which equal microlitres.
			volumeEllip_uL[i] = 4 / 3f
					* Math.pow((dXpixNorm / optMagnif / 1000f), 3) * (a / 2)
					* (b / 2) * (b / 2) * Math.PI;
			aScale[i] = a * dXpixNorm / optMagnif;
			bScale[i] = b * dXpixNorm / optMagnif;

			/* Evaluates spherical area, volume and diameter */
			areaMikro[i] = areaVec[i] * sPixNorm;
			// Radius of the circle with the particle's measured area, so irregular shapes get one
			// diameter.
			eqRadius[i] = Math.sqrt(areaMikro[i] / Math.PI);
			eqDiameter[i] = 2 * eqRadius[i];
			volumeSph[i] = 4 / 3f * Math.PI * Math.pow(eqRadius[i], 3);
			// Dividing the radius by 1000 gives millimetres, so the cube is in microlitres.
			volumeSph_uL[i] = 4 / 3f * Math.PI
					* Math.pow((eqRadius[i] / 1000), 3);

		}

		// Sums of all islet objects volumes in micro liters
		sumVolumeEll = DoubleStream.of(volumeEllip_uL).sum();
		sumVolumeSph = DoubleStream.of(volumeSph_uL).sum();

		// Sums of all islet objects area calculated in square micrometers
		sumAreaPixel = DoubleStream.of(areaMikro).sum();
		sumAreaEll = DoubleStream.of(areaEllip).sum();

		// A fresh histogram is needed per call since getHistogram keeps adding into its own array.
		// The Islet equivalent diameters distribution histogram
		hDiam = new RicordiHistogram().getHistogram(eqDiameter);

		// The Islet average particle sizes distribution histogram
		hLAvg = new RicordiHistogram().getHistogram(lAvg);
	}

	/**
	 * Must run after the constructor; it reads hDiam, hLAvg and the volume arrays it filled.
	 */
	public void evaluateIEQ() {

		// One factor per 50 micron bin of the default 15-bin histogram; the length must match
		// hDiam.
		double[] ieqConvFact = { 0, 0.167, 0.648, 1.685, 3.5, 6.315, 10.352,
				15.833, 23, 32, 43, 57, 73, 92, 113 };

		// The Islet Equivalent diameters IEQ distribution
		double[] ieqPerRange = IntStream.range(0, hDiam.length)
				.mapToDouble(x -> hDiam[x] * ieqConvFact[x]).toArray();

		// The Islet average particle sizes IEQ distribution
		double[] ieqPerRangeLAvg = IntStream.range(0, hDiam.length)
				.mapToDouble(x -> hLAvg[x] * ieqConvFact[x]).toArray();

		// totIEQDiam and totIEQLAvg are local and are lost when the method returns.
		double totIEQDiam = DoubleStream.of(ieqPerRange).sum();
		double totIEQLAvg = DoubleStream.of(ieqPerRangeLAvg).sum();

		// The Islet Equivalent by volume on ellipsoid definition
		ieqPerRangeEll = DoubleStream.of(volumeEllip)
				.map(x -> x / VolumeSp150).toArray();

		// The Islet Equivalent by volume on equivalent diameter definition
		ieqPerRangeSph = DoubleStream.of(volumeSph)
				.map(x -> x / VolumeSp150).toArray();

		totIEQEll = DoubleStream.of(ieqPerRangeEll).sum();

	}
	
	public double[] getEqDiameter()
	{
		return eqDiameter;
	}

}
