/*
 * Stand-in for Fiji's graph-cut plug-in (graphcut.Graph_Cut), which Maven Central does not
 * serve. It keeps only the call GCSegmenter makes and finds the labelling as a minimum cut with
 * JGraphT's maximum flow. The data term is counted in grey levels (an affinity of 1 counts as
 * 255): with GCSegmenter's weights (data 0.5, Potts 500) a region pays for its border once it is
 * some 20 pixels across, so a 40x40 square of affinity 1 on 0 is kept and a single pixel is
 * dropped, and a Potts weight of 0 thresholds at one half.
 */
package graphcut;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.Set;

import org.jgrapht.alg.flow.PushRelabelMFImpl;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;

public class Graph_Cut<T> {

	/**
	 * Binary labelling (255 foreground, 0 background) of a single channel image whose values are
	 * each pixel's affinity to the foreground (0 to 1). It minimises the data costs, in grey
	 * levels times dataWeight, plus pottsWeight for each pair of 4-connected neighbours with
	 * different labels. Only a null edge image is supported, so edgeWeight is not used.
	 */
	public ImagePlus processSingleChannelImage(ImagePlus image, ImagePlus edge, float dataWeight,
			float edgeWeight, float pottsWeight) {
		// A non-null edge image is ignored here without a check, unlike Fiji's plug-in, which uses
		// it.
		ImageProcessor ip = image.getProcessor();
		int w = ip.getWidth();
		int h = ip.getHeight();
		int n = w * h;
		// vertices 0..n-1 are the pixels, n the foreground terminal and n+1 the background one
		int source = n;
		int sink = n + 1;
		SimpleDirectedWeightedGraph<Integer, DefaultWeightedEdge> graph =
				new SimpleDirectedWeightedGraph<>(DefaultWeightedEdge.class);
		for (int v = 0; v < n + 2; v++) {
			graph.addVertex(v);
		}
		for (int i = 0; i < n; i++) {
			double affinity = 255 * ip.getf(i);
			// cut when the pixel ends up in the background
			addEdge(graph, source, i, dataWeight * affinity);
			// cut when the pixel ends up in the foreground
			addEdge(graph, i, sink, dataWeight * (255 - affinity));
			if (i % w < w - 1) {
				addEdge(graph, i, i + 1, pottsWeight);
				addEdge(graph, i + 1, i, pottsWeight);
			}
			if (i + w < n) {
				addEdge(graph, i, i + w, pottsWeight);
				addEdge(graph, i + w, i, pottsWeight);
			}
		}
		PushRelabelMFImpl<Integer, DefaultWeightedEdge> cut = new PushRelabelMFImpl<>(graph);
		cut.calculateMinCut(source, sink);
		Set<Integer> foreground = cut.getSourcePartition();
		ByteProcessor result = new ByteProcessor(w, h);
		for (int i = 0; i < n; i++) {
			if (foreground.contains(i)) {
				result.set(i, 255);
			}
		}
		return new ImagePlus(image.getTitle(), result);
	}

	private static void addEdge(SimpleDirectedWeightedGraph<Integer, DefaultWeightedEdge> graph,
			int from, int to, double weight) {
		graph.setEdgeWeight(graph.addEdge(from, to), weight);
	}
}
