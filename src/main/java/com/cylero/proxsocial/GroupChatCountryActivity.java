/*
 * Builds one CountryListInfo per row of a fixed table of country names and flag drawable names,
 * then shows them in a ListView through an inner adapter. A tap starts GroupChatRoomActivity with
 * the chosen country. The table, the list built from it in onCreate, and the adapter all keep one
 * order, so a row position indexes the same country in each. Flags are looked up by name among the
 * app's drawables when each row is drawn, not through generated resource ids.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsanor.model.CountryListInfo;

import java.util.ArrayList;

/**
 * Lists the countries of group chat, each with its flag. A tap opens the country's chat rooms.
 */
public class GroupChatCountryActivity extends Activity
{
	/**
	 * Bound in onCreate after the list is filled, so the adapter sees every country on its first
	 * layout.
	 */
	ListView lstCountry;
	/**
	 * Filled once in onCreate in table order and never changed after. The adapter and the click
	 * listener both index it by list position, so it must keep that order.
	 */
	ArrayList<CountryListInfo> lstCountryInfo = new ArrayList<CountryListInfo>();

	// Each country's name and the drawable name of its flag
	static final String[][] countries = {
		{"Afghanistan", "afghanistan"},
		{"Akrotiri", "akrotiri"},
		{"Aland Islands", "aland_islands"},
		{"Albania", "albania"},
		{"Algeria", "algeria"},
		{"American Samoa", "american_samoa"},
		{"Andorra", "andorra"},
		{"Angola", "angola"},
		{"Anguilla", "anguilla"},
		{"Antarctica", "antarctica"},
		{"Antigua and Barbuda", "antigua_and_barbuda"},
		{"Argentina", "argentina"},
		{"Armenia", "armenia"},
		{"Aruba", "aruba"},
		{"Australia", "australia"},
		{"Austria", "austria"},
		{"Azerbaijan", "azerbaijan"},
		{"Bahamas", "bahamas"},
		{"Bahrain", "bahrain"},
		{"Bangladesh", "bangladesh"},
		{"Barbados", "barbados"},
		{"Saint Barthelemy", "barthelemy"},
		{"Belarus", "belarus"},
		{"Belgium", "belgium"},
		{"Belize", "belize"},
		{"Benin", "benin"},
		{"Bermuda", "bermuda"},
		{"Bhutan", "bhutan"},
		{"Bolivia", "bolivia"},
		{"Bonaire", "bonaire"},
		{"Bosnia and Herzegovina", "bosnia_and_herzegovina"},
		{"Botswana", "botswana"},
		{"Bouvet Island", "bouvet_island"},
		{"Brazil", "brazil"},
		{"British Indian Ocean Territory", "british_indian_ocean_territory"},
		{"British Virgin Islands", "british_virgin_islands"},
		{"Brunei", "brunei"},
		{"Bulgaria", "bulgaria"},
		{"Burkina Faso", "burkina_faso"},
		{"Burundi", "burundi"},
		{"Cambodia", "cambodia"},
		{"Cameroon", "cameroon"},
		{"Canada", "canada"},
		{"Cape Verde", "cape_verde"},
		{"Catalonia", "catalonia"},
		{"Cayman Islands", "cayman_islands"},
		{"Central African Republic", "central_african_republic"},
		{"Chad", "chad"},
		{"Chile", "chile"},
		{"China", "china"},
		{"Christmas Island", "christmas_island"},
		{"Clipperton Island", "clipperton_island"},
		{"Cocos Islands", "cocos_islands"},
		{"Collectivity of Saint Martin", "collectivity_of_saint_martin"},
		{"Colombia", "colombia"},
		{"Comoros", "comoros"},
		{"Congo", "congo"},
		{"Cook Islands", "cook_islands"},
		{"Coral Sea Islands", "coral_sea_islands"},
		{"Costa Rica", "costa_rica"},
		{"Cote d'Ivoire", "cote_d_ivoire"},
		{"Croatia", "croatia"},
		{"Cuba", "cuba"},
		{"Curacao", "curacao"},
		{"Cyprus", "cyprus"},
		{"Czech Republic", "czech_republic"},
		{"Denmark", "denmark"},
		{"Dhekelia", "dhekelia"},
		{"Djibouti", "djibouti"},
		{"Dominica", "dominca"},
		{"Ecuador", "ecuador"},
		{"Egypt", "egypt"},
		{"El Salvador", "el_salvador"},
		{"England", "england"},
		{"Equatorial Guinea", "equatorial_guinea"},
		{"Eritrea", "eritrea"},
		{"Estonia", "estonia"},
		{"Ethiopia", "ethiopia"},
		{"Europa Island", "europa_island"},
		{"Falkland Islands", "falkland_islands"},
		{"Faroe Islands", "faroe_islands"},
		{"Fiji", "fiji"},
		{"Finland", "finland"},
		{"France", "france"},
		{"French Guiana", "french_guiana"},
		{"French Polynesia", "french_polynesia"},
		{"Gabon", "gabon"},
		{"Gambia", "gambia"},
		{"Gaza Strip", "gaza_strip"},
		{"Georgia", "georgia"},
		{"Germany", "germany"},
		{"Ghana", "ghana"},
		{"Gibraltar", "gibraltar"},
		{"Greece", "greece"},
		{"Greenland", "greenland"},
		{"Grenada", "grenada"},
		{"Guadeloupe", "guadeloupe"},
		{"Guam", "guam"},
		{"Guatemala", "guatemala"},
		{"Guernsey", "guernsey"},
		{"Guinea", "guinea"},
		{"Guinea-Bissau", "guinea_bissau"},
		{"Guyana", "guyana"},
		{"Haiti", "haiti"},
		{"Honduras", "honduras"},
		{"Hong Kong", "hong_kong"},
		{"Hungary", "hungary"},
		{"Iceland", "iceland"},
		{"India", "india"},
		{"Indonesia", "indonesia"},
		{"Iran", "iran"},
		{"Iraq", "iraq"},
		{"Ireland", "ireland"},
		{"Isle of Man", "isle_of_man"},
		{"Israel", "israel"},
		{"Italy", "italy"},
		{"Jamaica", "jamaica"},
		{"Japan", "japan"},
		{"Jersey", "jersey"},
		{"Jordan", "jordan"},
		{"Kazakhstan", "kazakhstan"},
		{"Kenya", "kenya"},
		{"Kiribati", "kiribati"},
		{"Kuwait", "kuwait"},
		{"Kyrgyzstan", "kyrgyzstan"},
		{"Laos", "laos"},
		{"Latvia", "latvia"},
		{"Lebanon", "lebanon"},
		{"Lesotho", "lesotho"},
		{"Liberia", "liberia"},
		{"Libya", "libya"},
		{"Liechtenstein", "liechtenstein"},
		{"Lithuania", "lithuania"},
		{"Luxembourg", "luxembourg"},
		{"Macau", "macau"},
		{"Macedonia", "macedonia"},
		{"Madagascar", "madagascar"},
		{"Malawi", "malawi"},
		{"Malaysia", "malaysia"},
		{"Maldives", "maldives"},
		{"Mali", "mali"},
		{"Malta", "malta"},
		{"Marshall Islands", "marshall_islands"},
		{"Martinique", "martinique"},
		{"Mauritania", "mauritania"},
		{"Mauritius", "mauritius"},
		{"Mexico", "mexico"},
		{"Moldova", "moldova"},
		{"Monaco", "monaco"},
		{"Mongolia", "mongolia"},
		{"Montenegro", "montenegro"},
		{"Montserrat", "montserrat"},
		{"Morocco", "morocco"},
		{"Mozambique", "mozambique"},
		{"Myanmar", "myanmar"},
		{"Namibia", "namibia"},
		{"Nauru", "nauru"},
		{"Nepal", "nepal"},
		{"Netherlands", "netherlands"},
		{"Netherlands Antilles", "netherlands_antilles"},
		{"New Caledonia", "new_caledonia"},
		{"New Zealand", "new_zealand"},
		{"Nicaragua", "nicaragua"},
		{"Niger", "niger"},
		{"Nigeria", "nigeria"},
		{"Niue", "niue"},
		{"Norfolk Island", "norfolk_island"},
		{"North Korea", "north_korea"},
		{"Norway", "norway"},
		{"Oman", "oman"},
		{"Pakistan", "pakistan"},
		{"Palau", "palau"},
		{"Palestine", "palestine"},
		{"Panama", "panama"},
		{"Papua New Guinea", "papua_new_guinea"},
		{"Paraguay", "paraguay"},
		{"Peru", "peru"},
		{"Philippines", "philippines"},
		{"Pitcairn Island", "pitcairn_island"},
		{"Poland", "poland"},
		{"Portugal", "portugal"},
		{"Puerto Rico", "puerto_rican"},
		{"Qatar", "qatar"},
		{"Reunion", "reunion"},
		{"Romania", "romania"},
		{"Russia", "russia"},
		{"Rwanda", "rwanda"},
		{"Saint Helena", "saint_helena"},
		{"Saint Kitts and Nevis", "saint_kitts_and_nevis"},
		{"Saint Lucia", "saint_lucia"},
		{"Samoa", "samoa"},
		{"San Marino", "san_marino"},
		{"Sao Tome and Principe", "sao_tome_and_principe"},
		{"Saudi Arabia", "saudi_arabia"},
		{"Scotland", "scotland"},
		{"Senegal", "senegal"},
		{"Serbia", "serbia"},
		{"Serbia and Montenegro", "serbia_and_montenegro"},
		{"Seychelles", "seychelles"},
		{"Sierra Leone", "sierra_leone"},
		{"Singapore", "singapore"},
		{"Slovakia", "slovakia"},
		{"Slovenia", "slovenia"},
		{"Solomon Islands", "solomon_islands"},
		{"Somalia", "somalia"},
		{"South Africa", "south_africa"},
		{"South Georgia", "south_georgia"},
		{"South Korea", "south_korea"},
		{"South Sudan", "south_sudan"},
		{"Spain", "spain"},
		{"Sri Lanka", "sri_lanka"},
		{"Sint Maarten", "st_maarten"},
		{"Sudan", "sudan"},
		{"Suriname", "suriname"},
		{"Swaziland", "swaziland"},
		{"Sweden", "sweden"},
		{"Switzerland", "switzerland"},
		{"Syria", "syria"},
		{"TAAF", "taaf"},
		{"Taiwan", "taiwan"},
		{"Tajikistan", "tajikistan"},
		{"Tanzania", "tanzania"},
		{"Thailand", "thailand"},
		{"Timor-Leste", "timor_leste"},
		{"Togo", "togo"},
		{"Tokelau", "tokelau"},
		{"Tonga", "tonga"},
		{"Trinidad and Tobago", "trinidad_and_tobago"},
		{"Tunisia", "tunisia"},
		{"Turkey", "turkey"},
		{"Turkmenistan", "turkmenistan"},
		{"Tuvalu", "tuvalu"},
		{"Uganda", "uganda"},
		{"Ukraine", "ukraine"},
		{"United Arab Emirates", "united_arab_emirates"},
		{"United Kingdom", "united_kingdom"},
		{"Uruguay", "uruguay"},
		{"US Virgin Islands", "us_virgin_islands"},
		{"USA", "usa"},
		{"Uzbekistan", "uzbekistan"},
		{"Vanuatu", "vanuatu"},
		{"Vatican City", "vatican_city"},
		{"Venezuela", "venezuela"},
		{"Vietnam", "vietnam"},
		{"Wales", "wales"},
		{"Wallis and Futuna", "wallisian_and_futunan"},
		{"Western Sahara", "western_sahara"},
		{"Yemen", "yemen"},
		{"Yukon Territory", "yukon_territory"},
		{"Zambia", "zambia"},
		{"Zimbabwe", "zimbabwe"}
	};

	/**
	 * Fills lstCountryInfo before the adapter is created and bound, so the first layout already
	 * counts every row.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be set before the ListView can be found below.
		setContentView(R.layout.group_chat_country);

		// Copies the table row by row. Column 0 is the shown name and column 1 the drawable name,
		// so {"Canada", "canada"} becomes a row titled Canada whose flag is the drawable named
		// canada.
		for(int i = 0; i < countries.length; i++)
		{
			// Each row gets its own info object, and rows share nothing.
			CountryListInfo item = new CountryListInfo();
			item.setCountryName(countries[i][0]);
			item.setCountryFlag(countries[i][1]);
			lstCountryInfo.add(item);
		}

		lstCountry = (ListView)findViewById(R.id.lstCountry);
		// The adapter is an inner class that reads lstCountryInfo directly, so no list is passed
		// to it.
		lstCountry.setAdapter(new CountryListAdapter());
		lstCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
				// The adapter reports positions unchanged, so i is the tapped row's index into
				// lstCountryInfo.
				CountryListInfo item = lstCountryInfo.get(i);

				// GroupChatRoomActivity reads the name and the flag's drawable name from these extras.
				Intent intent = new Intent(GroupChatCountryActivity.this, GroupChatRoomActivity.class);
				intent.putExtra("country", item.getCountryName());
				intent.putExtra("filename", item.getCountryFlag());
				// This screen is not finished, so going back from the rooms returns to the same
				// list.
				startActivity(intent);
			}
		});
	}

	/**
	 * Adapter over the enclosing activity's lstCountryInfo. As an inner class it uses the
	 * activity's resources, package name and system services.
	 */
	class CountryListAdapter extends BaseAdapter
	{
		/**
		 * Taken when the adapter is built in onCreate, after super.onCreate, so the activity can
		 * already hand out system services.
		 */
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * Read on each call; the list is never changed after onCreate, so this stays at the
		 * table's length.
		 */
		public int getCount() {
			return lstCountryInfo.size();
		}

		public Object getItem(int position) {
			return lstCountryInfo.get(position);
		}

		/**
		 * The id is the position itself; the click listener uses the position, not the id.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the list offers one, so rows scrolled away are refilled rather
		 * than inflated anew. Both fields are set on every call because a recycled row still holds
		 * the previous country.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if(convertView == null)
				vi = inflater.inflate(R.layout.country_list_item, null);

			CountryListInfo item = lstCountryInfo.get(position);

			// The flag is set as the row's background. When no drawable has the stored name,
			// getIdentifier returns 0 and setBackgroundResource(0) clears the background, so the
			// row shows no flag instead of failing.
			ImageView imgFlag = (ImageView)vi.findViewById(R.id.imageFlag);
			TextView txtName = (TextView)vi.findViewById(R.id.txtCountryName);

			// The flag is found by its drawable name, as GroupChatRoomActivity finds it.
			imgFlag.setBackgroundResource(getResources().getIdentifier(item.getCountryFlag(), "drawable", getPackageName()));
			// Set on the same recycled row right after the flag, so the name and the flag always
			// come from the same item.
			txtName.setText(item.getCountryName());

			return vi;
		}
	}
}
