// Stand-in for the libv2ray VPN engine's callback interface (the engine is not rebuilt here).
package libv2ray;

public interface InitFilesInterface {
    /** The names of the app's assets in a folder, one per line. */
    String listAssets(String folder);

    byte[] decodeBytes(byte[] data);

    byte[] encodeBytes(byte[] data, boolean lastChunk);
}
