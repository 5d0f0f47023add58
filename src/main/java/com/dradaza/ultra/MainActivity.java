package com.dradaza.ultra;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.FirebaseDatabase;
import com.dradaza.ultra.ui_bottom.Abstract.AbstractFragment;
import com.dradaza.ultra.ui_bottom.Alone.AloneFragment;
import com.dradaza.ultra.ui_bottom.Animals.AnimalsFragment;
import com.dradaza.ultra.ui_bottom.Anime.AnimeFragment;
import com.dradaza.ultra.ui_bottom.Art.ArtFragment;
import com.dradaza.ultra.ui_bottom.Black.BlackFragment;
import com.dradaza.ultra.ui_bottom.Cars.CarsFragment;
import com.dradaza.ultra.ui_bottom.Dark.DarkFragment;
import com.dradaza.ultra.ui_bottom.Discount.DiscountFragment;
import com.dradaza.ultra.ui_bottom.Flowers.FlowersFragment;
import com.dradaza.ultra.ui_bottom.Girls.GirlsFragment;
import com.dradaza.ultra.ui_bottom.Holidays.HolidaysFragment;
import com.dradaza.ultra.ui_bottom.Love.LoveFragment;
import com.dradaza.ultra.ui_bottom.Masks.MasksFragment;
import com.dradaza.ultra.ui_bottom.Men.MenFragment;
import com.dradaza.ultra.ui_bottom.Minimalism.MinimalismFragment;
import com.dradaza.ultra.ui_bottom.Motorcycles.MotorcyclesFragment;
import com.dradaza.ultra.ui_bottom.Music.MusicFragment;
import com.dradaza.ultra.ui_bottom.Nature.NatureFragment;
import com.dradaza.ultra.ui_bottom.Neon.NeonFragment;
import com.dradaza.ultra.ui_bottom.Others.OthersFragment;
import com.dradaza.ultra.ui_bottom.Space.SpaceFragment;
import com.dradaza.ultra.ui_bottom.Sport.SportFragment;
import com.dradaza.ultra.ui_bottom.Summer.SummerFragment;
import com.dradaza.ultra.ui_bottom.Technologies.TechnologiesFragment;
import com.dradaza.ultra.ui_bottom.Textures.TexturesFragment;
import com.dradaza.ultra.ui_bottom.Vector.VectorFragment;
import com.dradaza.ultra.ui_bottom.White.WhiteFragment;
import com.dradaza.ultra.ui_bottom.Winter.WinterFragment;
import com.dradaza.ultra.ui_bottom.home.HomeFragment;
import com.dradaza.ultra.ui_bottom.three_d.Three_d;

/**
 * Main screen: gives this install its USERKEY, shows HomeFragment in R.id.main_container and
 * offers every category screen and the discount screen in its options menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * This install's key under favorites/, kept in the "key" preferences as "userkey". Null until
     * onCreate has run, and the favourite actions check for that.
     */
    public static String USERKEY;

    /**
     * Menu titles in display order. Each category title is the name the slider matches against
     * an item's category, so the menu and the slider agree on it.
     */
    static final String[] MENU_TITLES = {"Home", "Abstract", "Alone", "Animal", "Anime", "Art", "Black",
            "Cars", "Dark", "Flowers", "Girls", "Holidays", "Love", "Masks", "Men", "Minimalism",
            "Motorcycles", "Music", "Nature", "Neon", "Others", "Space", "Sport", "Summer",
            "Technologies", "Textures", "3D", "Vector", "White", "Winter", "Discount"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The key is made once with push() and then read back on every later start.
        SharedPreferences preferences = getSharedPreferences("key", MODE_PRIVATE);
        // Null only when nothing was stored yet, which is what triggers the one-time key creation
        // below.
        USERKEY = preferences.getString("userkey", null);
        if (USERKEY == null) {
            // push() makes a new unique child key on the client without writing to the database.
            // Only the key string is kept.
            USERKEY = FirebaseDatabase.getInstance().getReference().push().getKey();
            // apply() writes in the background. USERKEY is already set in memory, so this start
            // does not wait for the write.
            preferences.edit().putString("userkey", USERKEY).apply();
        }

        // On a recreation the fragment manager restores the shown screen itself. HomeFragment
        // then puts AllWallpaper into its own fragmentlayout_home through this activity's manager.
        if (savedInstanceState == null) {
            // Added rather than replaced, and with no back-stack entry, so Back from Home leaves
            // the activity.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new HomeFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items carry only a title, so onOptionsItemSelected can dispatch on nothing else. A title
        // changed here must change in the same switch case too.
        for (String title : MENU_TITLES) {
            menu.add(title);
        }
        return true;
    }

    /**
     * Replaces the container with the screen named by the item's title, on the back stack so Back
     * returns to the previous screen.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Fragment fragment;
        // String.valueOf turns a null title into "null". That goes to the default branch, where a
        // switch on null itself would throw.
        switch (String.valueOf(item.getTitle())) {
            case "Home": fragment = new HomeFragment(); break;
            case "Abstract": fragment = new AbstractFragment(); break;
            case "Alone": fragment = new AloneFragment(); break;
            case "Animal": fragment = new AnimalsFragment(); break;
            case "Anime": fragment = new AnimeFragment(); break;
            case "Art": fragment = new ArtFragment(); break;
            case "Black": fragment = new BlackFragment(); break;
            case "Cars": fragment = new CarsFragment(); break;
            case "Dark": fragment = new DarkFragment(); break;
            case "Flowers": fragment = new FlowersFragment(); break;
            case "Girls": fragment = new GirlsFragment(); break;
            case "Holidays": fragment = new HolidaysFragment(); break;
            case "Love": fragment = new LoveFragment(); break;
            case "Masks": fragment = new MasksFragment(); break;
            case "Men": fragment = new MenFragment(); break;
            case "Minimalism": fragment = new MinimalismFragment(); break;
            case "Motorcycles": fragment = new MotorcyclesFragment(); break;
            case "Music": fragment = new MusicFragment(); break;
            case "Nature": fragment = new NatureFragment(); break;
            case "Neon": fragment = new NeonFragment(); break;
            case "Others": fragment = new OthersFragment(); break;
            case "Space": fragment = new SpaceFragment(); break;
            case "Sport": fragment = new SportFragment(); break;
            case "Summer": fragment = new SummerFragment(); break;
            case "Technologies": fragment = new TechnologiesFragment(); break;
            case "Textures": fragment = new TexturesFragment(); break;
            case "3D": fragment = new Three_d(); break;
            case "Vector": fragment = new VectorFragment(); break;
            case "White": fragment = new WhiteFragment(); break;
            case "Winter": fragment = new WinterFragment(); break;
            case "Discount": fragment = new DiscountFragment(); break;
            // Titles with no screen here are left to the superclass, and no transaction is made.
            default: return super.onOptionsItemSelected(item);
        }
        // Every selection adds a back-stack entry, even when the same screen is already shown.
        // Picking Home stacks a new HomeFragment on top of the current one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .addToBackStack(null)
                .commit();
        // True marks the item as handled.
        return true;
    }
}
