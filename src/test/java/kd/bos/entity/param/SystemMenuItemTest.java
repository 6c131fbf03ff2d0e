/*
 * Builds SystemMenuItem from a settings map and checks which keys drive each getter, including
 * that no item is built unless isShow is true.
 */
package kd.bos.entity.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SystemMenuItemTest {

	@Test
	void buildsItemFromSettings() {
		Locale locale = Locale.getDefault();
		// The default locale is JVM-wide, so it is set to simplified Chinese for the multilingual
		// header and restored in finally.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		try {
			Map<String, Object> map = new HashMap<>();
			map.put("isShow", Boolean.TRUE);
			map.put("header", "Help");
			map.put("mulilangheader", Map.of("zh_CN", "帮助", "en_US", "Help"));
			map.put("content", "Open the help");
			// An empty content map makes getContent fall back to the plain content text.
			map.put("mulilangcontent", new HashMap<>());
			map.put("fireway", "1");
			map.put("link", "https://help.example/");
			map.put("eventnumber", "help");

			SystemMenuItem item = SystemMenuItem.of(map);
			assertEquals("帮助", item.getHeader());
			assertEquals("Open the help", item.getContent());
			assertEquals(1, item.getTriggerType());
			// Level defaults to 2 when the map has none, and type is 1 while a link is set.
			assertEquals(2, item.getLevel());
			assertEquals(1, item.getType());
			assertEquals("https://help.example/", item.getLink());

			map.remove("link");
			map.put("level", 3);
			item = SystemMenuItem.of(map);
			// Without a link the type drops to 0, and the explicit level of 3 is used.
			assertEquals(0, item.getType());
			assertEquals(3, item.getLevel());

			map.put("isShow", Boolean.FALSE);
			assertNull(SystemMenuItem.of(map));
			map.remove("isShow");
			// A missing isShow counts the same as false.
			assertNull(SystemMenuItem.of(map));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
