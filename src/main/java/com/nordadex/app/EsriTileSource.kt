/*
 * Osmdroid tile sources for Esri ArcGIS MapServer tiles, from zoom 0 to 19 at 256 pixels and with
 * no file ending. The label source differs only in taking its name first.
 */
package com.nordadex.app

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy
import org.osmdroid.util.MapTileIndex

// Tile di un MapServer ArcGIS di Esri: {base}{zoom}/{riga}/{colonna}, cioe' z/y/x.
open class EsriTileSource(
    urls: Array<String>,
    policy: TileSourcePolicy,
    name: String = "EsriWorldImagery"
) : OnlineTileSourceBase(name, 0, 19, 256, "", urls, "Esri", policy) {
    /**
     * The row comes before the column. For example, zoom 5, x 17 and y 11 give baseUrl +
     * "5/11/17".
     */
    override fun getTileURLString(index: Long): String =
        baseUrl + MapTileIndex.getZoom(index) + "/" + MapTileIndex.getY(index) + "/" + MapTileIndex.getX(index)
}

// Overlay trasparente di etichette Esri, sotto il nome dato.
class EsriRefTileSource(name: String, urls: Array<String>, policy: TileSourcePolicy) :
    EsriTileSource(urls, policy, name)
