package app.media.model;

import java.util.List;

/**
 * One element of a catalog reply's "data" array: its resource kind (0 a song or video, 1 an
 * album, 2 a playlist), its id and the playable items it holds.
 */
public final class CatalogResponse {
  private final int resourceKind;
  private final String contentId;
  private final List<CatalogItem> items;

  public CatalogResponse(int resourceKind, String contentId, List<CatalogItem> items) {
    this.resourceKind = resourceKind;
    this.contentId = contentId;
    this.items = items;
  }

  public int getResourceKind() {
    return resourceKind;
  }

  public String getContentId() {
    return contentId;
  }

  public List<CatalogItem> getItems() {
    return items;
  }
}
