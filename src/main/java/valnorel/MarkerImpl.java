/*
 * Empty class; it declares no fields, constructors or methods.
 */
package valnorel;

public class MarkerImpl {

}
