/*
 * Shows a fixed list of names with dialling codes. A tap returns the text after the last space of
 * the chosen entry as the result intent's action, then finishes.
 */
package com.ralletix.qikuwatch.widget.sorter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Country or region picker. A tap returns RESULT_OK with the dialling code (e.g. "+86") as the
 * result intent's action.
 */
public class CountryActivity extends Activity {

	private static final String[] COUNTRIES = { "中国 +86", "香港 +852", "澳门 +853", "台湾 +886", "美国 +1", "加拿大 +1",
			"英国 +44", "法国 +33", "德国 +49", "日本 +81", "韩国 +82", "新加坡 +65", "澳大利亚 +61" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, COUNTRIES));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = COUNTRIES[position];
				// For "澳大利亚 +61" the last space is at index 4, so the substring is "+61". 美国 and
				// 加拿大 both yield "+1", so the result alone cannot tell them apart.
				setResult(RESULT_OK, new Intent(item.substring(item.lastIndexOf(' ') + 1)));
				finish();
			}
		});
		setContentView(listView);
	}
}
