// Stand-in for the app's GL layer (see EglSurface.kt): GL helpers, none needed without GL.
package app.gl

class GlHelper
