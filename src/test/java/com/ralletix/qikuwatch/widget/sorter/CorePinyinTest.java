package com.ralletix.qikuwatch.widget.sorter;

import com.ralletix.qikuwatch.adapter.SorterAdapter;
import com.ralletix.qikuwatch.model.SortModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Friend, contact and city lists: names get the upper-case first letter of their pinyin, sort by
 * it with "#" (no letter) last, and search filters match pinyin prefixes.
 */
public class CorePinyinTest {

	static class Named extends SortModel {
		final String name;

		Named(String name) {
			this.name = name;
			setSortLetters(getLetter(name));
		}

		@Override
		public String toString() {
			return name + ":" + getSortLetters();
		}
	}

	@Test
	public void namesSortByPinyinLetterWithOthersLast() {
		List<Named> list = new ArrayList<Named>();
		for (String name : new String[] { "张三", "123", "阿明", "zoe", "李四", "@home", "欧阳", "Bob" }) {
			list.add(new Named(name));
		}
		SorterAdapter.sort(list);
		assertEquals("[阿明:A, Bob:B, 李四:L, 欧阳:O, 张三:Z, zoe:Z, 123:#, @home:#]", list.toString());
		CharacterParser parser = CharacterParser.getInstance();
		assertEquals("lisi", parser.getSelling("李四"));
		assertEquals("beijing2B", parser.getSelling("北京2B"));
	}
}
