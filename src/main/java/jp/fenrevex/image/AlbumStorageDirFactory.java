package jp.fenrevex.image;

import java.io.File;

/**
 * アルバムディレクトリの作成クラス
 */
public abstract class AlbumStorageDirFactory {

    /**
     * アルバムディレクトリの作成
     * @param albumName
     *          ディレクトリ名
     * @return
     *          ディレクトリパス
     */
    public abstract File getAlbumStorageDir(String albumName);
}
