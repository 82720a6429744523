package com.Allabex.RootView;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Starts the root view activity and finishes itself. */
public class SplashActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

        // Hands off to the root view, which handles launch intents itself.
        startActivity(new Intent(this, RootViewActivity.class));
        finish();
	}

}
