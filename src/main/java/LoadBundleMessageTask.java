/**
 * Clears the loader owner's samples cache, then sets its screen message to name the bundle file
 * being loaded.
 */
class LoadBundleMessageTask
implements java.lang.Runnable
{
    private final CurveTracer.ZipLoader loader;

    LoadBundleMessageTask(final CurveTracer.ZipLoader loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        loader.owner.clearSamplesCache();
        loader.owner.screenMessage = "Loading trace bundle " + loader.file;
    }
}
