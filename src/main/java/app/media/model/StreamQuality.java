/*
 * Source-retained annotation holding two constant arrays: quality flavor names and video
 * resolution names.
 */
package app.media.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface StreamQuality {
  String[] QUALITY_NAMES = {"HQ", "LWHQ", "LW", "SLW"};
  String[] RESOLUTION_NAMES = {"1080p", "720p", "hdmv", "480p", "sdmv"};
}
