/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalbedex.geovideo.GeoCamera.Image.MapViewer;

public class ImageMapThumbnail {

}
