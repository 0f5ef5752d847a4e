/*
 * Unchecked error carrying the body of an unexpected reply; FileSystemService.exists throws it.
 */
package renretia.fusion.fs;

public class FusionException extends RuntimeException {
    public FusionException(String fusionResponse) {
        super(fusionResponse);
    }
}
