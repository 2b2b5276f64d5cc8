/*
 * Read-only access to items by string id or as a whole list.
 */
package velledor.lbs.sdk.datastore;

import java.util.List;

/**
 * Items of a data store, read after initiate() has loaded them.
 */
public interface ReadOnlyRepository<T> {
	void initiate();

	T getById(String id);

	List<T> getAll();
}
