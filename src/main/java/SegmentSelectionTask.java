/**
 * Focuses the owner's segmentsCB, selects the owner's chosen segment in it, then repaints the
 * display's graph so the view shows that selection.
 */
class SegmentSelectionTask
implements java.lang.Runnable
{
    private final CurveTracer.ZipLoader loader;

    SegmentSelectionTask(final CurveTracer.ZipLoader loader)
    {
        this.loader = loader;
    }

    public void run()
	{
		loader.owner.segmentsCB.requestFocus();
		loader.owner.segmentsCB.setSelectedItem(loader.owner.getSelectedSegement());
        loader.owner.displayScreen.repaintGraph();
    }
}
