/*
 * Empty class whose constructor does nothing; it holds no state.
 */
package valnorel;

public class PlaceholderAction
{
	public PlaceholderAction()
	{
	}	
}
