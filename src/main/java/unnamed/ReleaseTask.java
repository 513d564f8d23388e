/*
 * Runnable that, if the owner currently has a resource, closes it and then releases it, in that
 * order.
 */
package unnamed;

public final class ReleaseTask implements Runnable {

    public final ReleasableResource owner;

    public ReleaseTask(ReleasableResource owner) {
        this.owner = owner;
    }

    @Override
  public final void run() {

    if(ReleasableResource.getResource(owner)!= null) {
      ReleasableResource.getResource(owner).close();
      ReleasableResource.getResource(owner).release();
    }

  }
}
