/*
 * Opens one destination of the profile section navigation graph in its own activity. showActivity
 * passes the destination id as an intent extra. onCreate inflates the graph, makes that id its
 * start, attaches the graph and titles the toolbar with the destination's label. Up in the toolbar
 * behaves like Back.
 */
package ru.zalmevia.mobile.patient.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import ru.zalmevia.mobile.patient.R;

/**
 * Hosts a section of the DATA screen that is a fragment of the profile section graph (insurance
 * policies, cycle anketa) in the nav host that those fragments look up.
 */
public class ActivityProfileSection extends AppCompatActivity {

    private static final String EXTRA_DESTINATION = "EXTRA_DESTINATION";

    public static void showActivity(Context context, @IdRes int destination) {
        context.startActivity(new Intent(context, ActivityProfileSection.class).putExtra(EXTRA_DESTINATION, destination));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_section);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavGraph graph = navController.getNavInflater().inflate(R.navigation.profile_section_graph);
        // The start destination must be set before setGraph, which navigates to it straight away.
        // With no extra, the policies fragment is opened.
        graph.setStartDestination(getIntent().getIntExtra(EXTRA_DESTINATION, R.id.policiesFragment));
        navController.setGraph(graph);
        // The label is read only after setGraph, once a current destination exists.
        getSupportActionBar().setTitle(navController.getCurrentDestination().getLabel());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
