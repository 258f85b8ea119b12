/*
 * Holds one public field and, being Serializable, can be written and read back through Java
 * serialization.
 */
package app.model;

import java.io.Serializable;

/**
 * The data of the order/create answer; order_id stays null until assigned.
 */
public class OrderResponse implements Serializable {

    public String order_id;
}
