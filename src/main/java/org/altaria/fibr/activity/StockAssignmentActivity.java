/*
 * Displays the stock assignment screen: onCreate only inflates its layout, with no state,
 * listeners or data loading.
 */
package org.altaria.fibr.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.altaria.fibr.R;

public class StockAssignmentActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_assignment);
	}
}
