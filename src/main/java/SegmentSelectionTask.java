class SegmentSelectionTask
implements java.lang.Runnable
{
    private final CurveTracer.ZipLoader loader;

    SegmentSelectionTask(final CurveTracer.ZipLoader loader)
    {
        this.loader = loader;
    }

    /**
     * Focuses segmentsCB, selects the segment from getSelectedSegement, then repaints the graph.
     */
    public void run()
	{
		loader.tracer.segmentsCB.requestFocus();
		loader.tracer.segmentsCB.setSelectedItem(loader.tracer.getSelectedSegement());
        loader.tracer.displayScreen.repaintGraph();
    }
}
