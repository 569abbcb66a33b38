// Stand-in for the Fetch library's namespace file-server registry: a plain holder.
package registry

class NamespaceRegistry(val namespace: String)
