package com.jalderia.export

/** The file formats a ride can be exported as. */
enum class ExportFormat(val extension: String, val mimeType: String) {
    GPX("gpx", "application/gpx+xml"),
    CSV("csv", "text/csv"),
}
