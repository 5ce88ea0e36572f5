// Host fix for Robolectric: its AssetManager lists the files of every subfolder under a folder
// ("textures" gives "constellation-art/orion.png"), where Android lists the folder's own entries
// ("constellation-art"). This shadow lists them as Android does.
package host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ShadowAssetManagerList extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] entries = ShadowArscAssetManager14.nativeList(ptr, path);
		if (entries == null)
			return null;
		Set<String> own = new LinkedHashSet<>();
		for (String entry : entries)
			own.add(entry.split("/")[0]);
		return own.toArray(new String[0]);
	}
}
