/*
 * AbstractTask whose work step passes its owner to TaskOwner.process; the handler goes only to the
 * superclass.
 */
package unnamed;

public final class DelegatingTask extends AbstractTask {
  public final TaskOwner owner;

  public DelegatingTask(TaskOwner owner, TaskHandler handler) {
    super(handler);
    this.owner = owner;
  }

  @Override
  public final void runTask() {
    TaskOwner.process(owner);

  }
}
