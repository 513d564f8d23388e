/*
 * Random-access List that can be frozen, checked for mutability, or copied mutably.
 */
package unnamed;

public interface ProtobufList<E> extends java.util.List<E>, java.util.RandomAccess {

  public void makeImmutable();

  public boolean isMutable();

  public ProtobufList<E> mutableCopyWithCapacity(int capacity);


}
