/*
 * An ArrayList subclass whose fixed serialVersionUID keeps serialized copies of the list readable.
 */
package analytics;

import java.util.ArrayList;

/**
 * The transaction ids already reported, kept in CacheStore under "PayEvent".
 */
public class PayEventList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;
}
