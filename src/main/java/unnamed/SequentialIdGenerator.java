/*
 * Issues decimal string ids "1", "2", "3" and so on. Synchronized methods keep the ids unique
 * across threads, and lastId is "0" before the first call.
 */
package unnamed;

import java.math.BigInteger;

public final class SequentialIdGenerator {
    public String lastId = "0";
    public BigInteger nextId = BigInteger.ONE;

    public final synchronized String generateId() {
        String id = this.nextId.toString();
        this.nextId = this.nextId.add(BigInteger.ONE);
        this.lastId = id;
        return id;
    }

    public final synchronized String getLastId() {
        return this.lastId;
    }
}
