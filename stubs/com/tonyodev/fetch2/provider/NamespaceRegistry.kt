// Stand-in for the Fetch library's namespace file-server registry: a plain holder.
package com.tonyodev.fetch2.provider

class NamespaceRegistry(val namespace: String)
