/*
 * Concrete ItemModel subclass that adds no members of its own.
 */
package app.model

class DefaultItemModel : ItemModel()
