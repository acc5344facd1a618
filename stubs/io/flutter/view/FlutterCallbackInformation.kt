// Stand-in for the Flutter engine's record of a Dart callback: its function name and library path.
package io.flutter.view

class FlutterCallbackInformation(@JvmField val callbackName: String, @JvmField val callbackLibraryPath: String)
