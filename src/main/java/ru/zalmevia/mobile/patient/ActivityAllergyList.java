/*
 * Hosts the allergy list fragment and drives a tab bar of Delete, Add, Cancel and Save buttons,
 * whose visibility and the toolbar title follow whether the user is browsing, deleting or editing.
 * Button clicks call into the fragment, and the fragment reports back through the listener
 * callbacks below. Confirmed deletes and edits become medical-card API requests, and the fragment
 * reloads its data when they succeed. mEditMode is set by the Add click and the begin-edit
 * callback, cleared by Cancel, Save and the cancel callback, and decides whether Save may appear.
 */
package ru.zalmevia.mobile.patient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestComplete;
import ru.zalmevia.mobile.patient.api.RHSHttp.AsyncTaskBase;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.fragments.FragmentAllergyList;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.allergy.ModelAllergy;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

public class ActivityAllergyList extends BaseActivity implements FragmentAllergyList.OnFragmentAllergyListListener {

	private PSTabBar mTabBar;
	private PSTabBarItem mPSTabBarItemDelete;
	private PSTabBarItem mPSTabBarItemAdd;
	private PSTabBarItem mPSTabBarItemCancel;
	private PSTabBarItem mPSTabBarItemSave;
	/**
	 * True while an entry is being added or edited; Save is only ever shown while this is true.
	 */
	private boolean mEditMode = false;

    FragmentAllergyList mFragmentAllergyList;

    public static void showActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ActivityAllergyList.class));
    }

    /**
     * The result code is already RESULT_OK from onCreate, so the caller receives OK when this
     * screen closes, since no shown code changes it.
     */
    public static void showActivityResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ActivityAllergyList.class), requestCode);
    }

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()){
			// Up behaves like Back, so it closes the screen the same way and keeps the result
			// already set.
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Set before anything else and never changed afterwards, so any normal finish reports
        // RESULT_OK.
        setResult(RESULT_OK);
		setContentView(R.layout.activity_allergy_list);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.activity_allergy_title);
		mTabBar = findViewById(R.id.tab_bar);
		mTabBar.setBarMode(PSTabBar.BarMode.tbmActionBar);
		// Delete enters selection mode: Add is hidden and Cancel shown, and the fragment switches
		// to choosing entries to delete.
		mPSTabBarItemDelete = new PSTabBarItem(this, getString(R.string.emk_allergy_action_delete), R.drawable.ic_delete_tapbar);
		mPSTabBarItemDelete.setCounter(0);
		mPSTabBarItemDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getSupportActionBar().setTitle(R.string.emk_allergy_header_delete);
				mTabBar.hideButton(mPSTabBarItemAdd);
				mTabBar.showButton(mPSTabBarItemCancel);
				mFragmentAllergyList.doDelete();
			}
		});
		mTabBar.addButton(mPSTabBarItemDelete);
		// Add hides every button but Cancel and sets mEditMode, so Save can appear later once the
		// fragment reports editing.
		mPSTabBarItemAdd = new PSTabBarItem(this, getString(R.string.emk_allergy_action_add), R.drawable.ic_add_tapbar);
		mPSTabBarItemAdd.setCounter(0);
		mPSTabBarItemAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getSupportActionBar().setTitle(R.string.emk_allergy_header_add);
				mTabBar.hideButton(mPSTabBarItemDelete);
				mTabBar.hideButton(mPSTabBarItemAdd);
				mTabBar.hideButton(mPSTabBarItemSave);
				mTabBar.showButton(mPSTabBarItemCancel);
                mEditMode = true;
				mFragmentAllergyList.doAdd();
			}
		});
		mTabBar.addButton(mPSTabBarItemAdd);
		// Cancel returns to the browsing layout and clears mEditMode. The title is not reset here.
		mPSTabBarItemCancel = new PSTabBarItem(this, getString(R.string.emk_allergy_action_cancel), R.drawable.ic_clear_tapbar);
		mPSTabBarItemCancel.setCounter(0);
		mPSTabBarItemCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTabBar.showButton(mPSTabBarItemDelete);
				mTabBar.showButton(mPSTabBarItemAdd);
				mTabBar.hideButton(mPSTabBarItemSave);
				mTabBar.hideButton(mPSTabBarItemCancel);
                mEditMode = false;
				mFragmentAllergyList.doCancel();
			}
		});
		mTabBar.addButton(mPSTabBarItemCancel);
		// Cancel is added but starts hidden until a delete or edit mode is entered.
		mTabBar.hideButton(mPSTabBarItemCancel);
		mPSTabBarItemSave = new PSTabBarItem(this, getString(R.string.emk_allergy_action_save), R.drawable.ic_checked_tapbar);
		mPSTabBarItemSave.setCounter(0);
		mPSTabBarItemSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // mEditMode is cleared before the fragment saves, so an editing report that
                // arrives during the save hides Save.
                mEditMode = false;
				mFragmentAllergyList.doSave();
			}
		});
        mTabBar.addButton(mPSTabBarItemSave);
        // Save starts hidden; only OnFragmentAllergyListEditing shows it.
        mTabBar.hideButton(mPSTabBarItemSave);
		mFragmentAllergyList = FragmentAllergyList.newInstance();
		// The listener is registered before the fragment is shown, and all four buttons exist by
		// then.
		mFragmentAllergyList.setOnFragmentAllergyListListener(this);
		showFragment(mFragmentAllergyList);
	}

    @Override
    public void OnFragmentAllergyListModelDeleteClicked(ModelAllergy[] models) {
        for (ModelAllergy model : models) {
            CifromedAPI.getInstance(ActivityAllergyList.this).MedicalCard().DeleteReaction(model.allergyId, new OnRequestComplete() {
                @Override
                public void OnSuccess(RHSResponseObject result) {
                    super.OnSuccess(result);
                    mFragmentAllergyList.doLoadData();
                    mFragmentAllergyList.doCancel();
                }
                @Override
                public void OnFail(RHSResponseObject result, String errorMessage) {
                    super.OnFail(result, errorMessage);
                    PSDialogUtils.doShowErrorFromResult(ActivityAllergyList.this, errorMessage);
					mFragmentAllergyList.doCancel();
                }
				@Override
                public void OnStart(RHSResponseObject result, AsyncTaskBase task) {

                }
            });
        }
    }

    @Override
    public void OnFragmentAllergyListModelEditClicked(ModelAllergy model) {
        if (model != null) {
            if (model.allergyId > 0) {
                CifromedAPI.getInstance(ActivityAllergyList.this).MedicalCard().UpdateReaction(model.allergyId,
						model.allergyTitle, model.allergyDescription , new OnRequestComplete() {
                    @Override
                    public void OnSuccess(RHSResponseObject result) {
                        super.OnSuccess(result);
                        mFragmentAllergyList.doLoadData();
                        OnFragmentAllergyListCancelClicked();
                    }
                    @Override
                    public void OnFail(RHSResponseObject result, String errorMessage) {
                        super.OnFail(result, errorMessage);
                        PSDialogUtils.doShowErrorFromResult(ActivityAllergyList.this, errorMessage);
						mFragmentAllergyList.doCancel();
                    }
					@Override
					public void OnStart(RHSResponseObject result, AsyncTaskBase task) {

					}
				});
            } else {
                CifromedAPI.getInstance(ActivityAllergyList.this).MedicalCard().SaveAllergicReaction(model.allergyTitle,
						model.allergyDescription, new OnRequestComplete() {
                    @Override
                    public void OnSuccess(RHSResponseObject result) {
                        super.OnSuccess(result);
                        mFragmentAllergyList.doLoadData();
                        OnFragmentAllergyListCancelClicked();
                    }
                    @Override
                    public void OnFail(RHSResponseObject result, String errorMessage) {
                        super.OnFail(result, errorMessage);
                        PSDialogUtils.doShowErrorFromResult(ActivityAllergyList.this, errorMessage);
						mFragmentAllergyList.doCancel();
                    }
					@Override
					public void OnStart(RHSResponseObject result, AsyncTaskBase task) {

					}
				});
            }
        }
    }

    @Override
    public void OnFragmentAllergyListBeginEditClicked(boolean isAdding) {
		mTabBar.hideButton(mPSTabBarItemDelete);
		mTabBar.hideButton(mPSTabBarItemAdd);
        mTabBar.hideButton(mPSTabBarItemSave);
		mTabBar.showButton(mPSTabBarItemCancel);
        mEditMode = true;
		if (!isAdding) {
			getSupportActionBar().setTitle(R.string.emk_allergy_header_edit);
		}
    }

    @Override
    public void OnFragmentAllergyListCancelClicked() {
		mTabBar.showButton(mPSTabBarItemDelete);
		mTabBar.showButton(mPSTabBarItemAdd);
		mTabBar.hideButton(mPSTabBarItemSave);
		mTabBar.hideButton(mPSTabBarItemCancel);
        mEditMode = false;
		getSupportActionBar().setTitle(R.string.activity_allergy_title);
    }

    @Override
	public void OnFragmentAllergyListHasContent(boolean hasContent, boolean hasModels) {
    	if (hasContent) {
			if (hasModels) {
				mTabBar.showButton(mPSTabBarItemDelete);
			}
			mTabBar.setActionBarMode(2);
		} else {
			mTabBar.hideButton(mPSTabBarItemDelete);
			mTabBar.setActionBarMode(1);
		}
	}

	@Override
	public void OnFragmentAllergyListEditing(boolean isEditingOnly) {
		if (isEditingOnly && mEditMode) {
			mTabBar.showButton(mPSTabBarItemSave);
		} else {
			mTabBar.hideButton(mPSTabBarItemSave);
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This runs for every requestCode and resultCode. No data, or data without the extra,
		// gives -1 as the selected id.
		long selectedAllergyId = data != null ? data.getLongExtra("ALLERGY_RESULT_ID", -1) : -1;
		// Обновляем список, выставляем selectedAllergyId
		mFragmentAllergyList.doLoadData(selectedAllergyId);
	}
}
