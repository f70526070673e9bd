package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the Kingdee Cosmic platform's DynamicObjectCollection: a list of bills.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
