/*
 * Empty serializable class with no fields or methods, giving subclasses a common Serializable
 * supertype.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.params;

import java.io.Serializable;

@SuppressWarnings("serial")
public class BaseParams implements Serializable {

}
