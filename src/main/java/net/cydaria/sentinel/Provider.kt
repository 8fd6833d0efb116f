/*
 * Defines the speed-test providers a user can pick, each pairing a lookup id with display text,
 * and maps a stored id back to its provider.
 */
package net.cydaria.sentinel

/** The speed-test server Sentinel measures against. M-Lab is the fallback for
 *  an unknown id. M-Lab publishes results as open data; LibreSpeed runs on
 *  servers run by volunteer operators. */
enum class Provider(val id: String, val label: String, val note: String) {
  MLAB("mlab", "M-Lab",
    "A 10-second download and upload against a Measurement Lab server. M-Lab publishes test results, with your internet address, as open data."),
  CLOUDFLARE("cloudflare", "Cloudflare",
    "Download and upload against Cloudflare's network. Cloudflare always uses its data centre nearest to you, so there is no server to choose, and it collects the results for its own statistics."),
  LIBRESPEED("librespeed", "LibreSpeed",
    "Download and upload against a volunteer-run LibreSpeed server. Speeds depend on the server chosen; its operator can see your internet address and the result.");

  companion object {
    /**
     * Compares ids exactly and takes the first match, so a differently cased or unknown id returns
     * MLAB rather than throwing.
     */
    fun of(id: String): Provider = entries.firstOrNull { it.id == id } ?: MLAB
  }
}
