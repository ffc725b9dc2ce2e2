package image;

/**
 * The image a thumbnail is made from; ThumbnailHolder.getTarget() returns it.
 */
public interface ImageSource {
}
