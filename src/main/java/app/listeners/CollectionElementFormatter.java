/*
 * Maps a single element to text for a collection's string form, using a fixed label in place of
 * the owning collection itself.
 */
package app.listeners;

/// Formats one element of a collection's string form; the collection itself
/// is shown as `(this Collection)` instead of recursing infinitely.
public final class CollectionElementFormatter implements kotlin.jvm.functions.Function1
{
	public final Object collection;

	public CollectionElementFormatter(Object collection)
	{
		this.collection = collection;
	}

	@Override
	public Object invoke(Object o)
	{
		// The test is identity (==), not equals, so an equal but distinct collection is still
		// formatted normally; a null element becomes "null".
		return o == collection ? "(this Collection)" : String.valueOf(o);
	}
}
