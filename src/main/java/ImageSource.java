/**
 * Gives pixel width and height of an image chosen by numeric id.
 */
public interface ImageSource
{
    int imageWidth(int id);
    
    int imageHeight(int id);
}
