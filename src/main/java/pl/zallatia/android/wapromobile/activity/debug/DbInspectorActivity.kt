/*
 * Shows a debug database inspector: the toolbar names the configured database, and three pages
 * (quick, SQL, schema) sit in a ViewPager2 labelled by a TabLayoutMediator. Page 0 is the
 * quickFragment built with the activity, and navigateToQuick switches to it and passes a table
 * name; the adapter builds the other pages fresh.
 */
package pl.zallatia.android.wapromobile.activity.debug

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R

class DbInspectorActivity : AppCompatActivity() {

	/**
	 * Built with the activity and returned for page 0, so navigateToQuick reaches that instance
	 * when no restored page exists.
	 */
	val quickFragment = DbQuickFragment()
	private lateinit var viewPager: ViewPager2
	private lateinit var tabLayout: TabLayout

	companion object {
		fun start(context: Context) {
			context.startActivity(Intent(context, DbInspectorActivity::class.java))
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_db_inspector)

		setSupportActionBar(findViewById(R.id.db_inspector_toolbar))
		supportActionBar?.title = "DB Inspector [${Configuration.getDatabaseName()}]"
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		viewPager = findViewById(R.id.db_inspector_view_pager)
		tabLayout = findViewById(R.id.db_inspector_tab_layout)
		viewPager.adapter = PagerAdapter()
		// Swiping is off, so pages change only through the tabs or navigateToQuick.
		viewPager.isUserInputEnabled = false
		TabLayoutMediator(tabLayout, viewPager) { tab, position ->
			tab.text = when (position) {
				0 -> getString(R.string.db_inspector_tab_quick)
				1 -> getString(R.string.db_inspector_tab_sql)
				else -> getString(R.string.db_inspector_tab_schema)
			}
		}.attach()
	}

	override fun onSupportNavigateUp(): Boolean {
		finish()
		return true
	}

	fun navigateToQuick(tableName: String) {
		viewPager.currentItem = 0
		// After recreation the adapter restores page 0 from saved state instead of calling
		// createFragment, so the selection goes to the attached page when there is one.
		val attached = supportFragmentManager.findFragmentByTag("f0") as? DbQuickFragment
		(attached ?: quickFragment).selectTable(tableName)
	}

	private inner class PagerAdapter : FragmentStateAdapter(this) {
		/**
		 * Must match the positions handled in createFragment and the tab labels, where position 2
		 * falls to the else branches.
		 */
		override fun getItemCount() = 3
		override fun createFragment(position: Int): Fragment = when (position) {
			0 -> quickFragment
			1 -> DbSqlFragment()
			else -> DbSchemaFragment()
		}
	}
}
