/*
 * Declares an empty public class with no fields or methods.
 */
package ixtavik;

public class Resource {
}
