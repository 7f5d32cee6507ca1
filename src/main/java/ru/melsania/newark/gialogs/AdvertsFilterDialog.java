/*
 * Shows a dialog for narrowing an adverts list and turns the user's choices into a query-parameter
 * string handed to a listener. The top spinner lists MainActivity.advertsType. Picking an entry
 * shows the realty, transport or job field groups and fills up to two levels of section spinners
 * from that entry's nested sections. City, transport-make and job-kind lists are fetched by three
 * AdvertsManager requests started in onCreateView and filled when each answer arrives; choosing an
 * item in one of those refills its dependent list. Pressing search reads the visible or loaded
 * controls, builds the string, passes it to the shared static listener and dismisses the dialog.
 */
package ru.melsania.newark.gialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import ru.melsania.newark.R;
import ru.melsania.newark.activity.MainActivity;
import ru.melsania.newark.adapters.AdvertsTypesListAdapter;
import ru.melsania.newark.data.AdvertsClass;
import ru.melsania.newark.managers.AdvertsManager;

public class AdvertsFilterDialog extends DialogFragment {
    /**
     * Receives the finished filter string, a run of "&name=value" pairs, once per press of the
     * search button.
     */
    public interface AdvertsFilterDialogListener {
        void AdvertsFilterDialogResult(String advertsFilter);
    }
    /**
     * Static, so one listener is shared by every instance of the dialog and the last setter call
     * wins. It must be set before search is pressed, because onClick calls it with no null check.
     */
    static AdvertsFilterDialogListener advertsFilterDialogListener;
    public void setAdvertsFilterDialogListener(AdvertsFilterDialogListener dialogListener) {
        advertsFilterDialogListener = dialogListener;
    }

    /**
     * Row containers whose visibility follows the chosen advert type and the parent selections;
     * onClick reads the visibility of ll_type1, ll_type2 and ll_type3 to decide which section
     * parameters to send.
     */
    private LinearLayout ll_type1, ll_type2, ll_type3, ll_city, ll_district, ll_transport, ll_transport_model, ll_job,
            ll_job_prof, ll_rooms, ll_s, ll_year;

    private Spinner spinner_type1, spinner_type2, spinner_type3, spinner_city, spinner_district, spinner_transport_marka,
            spinner_transport_model, spinner_job_vid, spinner_job_prof, spinner_rooms;

    private EditText s_min, s_max, year_min, year_max, price_min, price_max, et_search;
    /**
     * One adapter per spinner except spinner_rooms. Each starts empty and is filled in
     * onCreateView, by the selection listeners or by the load callbacks.
     */
    private AdvertsTypesListAdapter tla1, tla2, tla3, tla_city, tla_district, tla_transport_marka,
            tla_transport_model, tla_job_vid, tla_job_prof;
    private Button buttonSearch;
    /**
     * Whole trees returned by the three load requests, stored as they arrived.
     */
    private AdvertsClass.Type typeTree_city, typeTree_transport, typeTree_job;
    private AdvertsManager advertsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        advertsManager = new AdvertsManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() returns a dialog only when the fragment is shown as one, which this method
        // assumes.
        getDialog().setTitle(getString(R.string.dialog_title_advertsFilter));
        final View v = inflater.inflate(R.layout.adverts_filter_dialog, null);

        // EditText
        s_min = (EditText) v.findViewById(R.id.editText_s_min);
        s_max = (EditText) v.findViewById(R.id.editText_s_max);
        year_min = (EditText) v.findViewById(R.id.editText_year_min);
        year_max = (EditText) v.findViewById(R.id.editText_year_max);
        price_min = (EditText) v.findViewById(R.id.editText_price_min);
        price_max = (EditText) v.findViewById(R.id.editText_price_max);
        et_search = (EditText) v.findViewById(R.id.et_search);

        buttonSearch = (Button) v.findViewById(R.id.btn_search);
        // Each part below starts as an empty string and is set only when its condition holds, so
        // unset parts add nothing to the final concatenation.
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String type="", section="", city="", city_district="",
                        realty_rooms="", realty_s_min="", realty_s_max="",
                        transport_year_min="", transport_year_max="", transport_marka="", transport_model="",
                        job_vid="", job_prof="",
                        filter_price_min="", filter_price_max="",
                        q_string="";
                // In this handler, selected item ids are cast to int and used as adapter
                // positions.
                if(ll_type1.getVisibility() == View.VISIBLE) type="&type="+tla1.
                        getItem((int)spinner_type1.getSelectedItemId()).type;
                if(ll_type2.getVisibility() == View.VISIBLE) section="&section="+tla2.
                        getItem((int)spinner_type2.getSelectedItemId()).id;
                // Runs after the second-level check and writes the same variable, so when the
                // third level is visible its id replaces the second-level one. For example, second
                // level 5 and third level 17 send only "&section=17".
                if(ll_type3.getVisibility() == View.VISIBLE) section="&section="+tla3.
                        getItem((int)spinner_type3.getSelectedItemId()).id;
                // An entry with a null type adds its id as a city filter. Any other entry,
                // including one with a non-null type, adds nothing, and so does a list that has not
                // loaded.
                if(!tla_city.isEmpty() && tla_city.getItem((int)spinner_city.getSelectedItemId()).type == null)
                    city="&filter[city_id]="+tla_city.getItem((int)spinner_city.getSelectedItemId()).id;
                if(!tla_district.isEmpty() && tla_district.getItem((int)spinner_district.getSelectedItemId()).type == null)
                    city_district="&filter[district_id]="+tla_district.getItem((int)spinner_district.getSelectedItemId()).id;
                // All three type checks call equals on the type of the selected top-level entry,
                // so that entry needs a non-null type. At most one branch matches a given type
                // string.
                if(tla1.getItem((int)spinner_type1.getSelectedItemId()).type.equals("realty"))
                {
                    // Rooms position 0 sends no rooms filter; any other selected id is sent as the
                    // room count.
                    if(spinner_rooms.getSelectedItemId()!=0) realty_rooms="&filter[rooms]="+spinner_rooms.getSelectedItemId();
                    realty_s_min="&filter[s_min]=" + s_min.getText();
                    realty_s_max="&filter[s_max]=" + s_max.getText();
                }
                if(tla1.getItem((int)spinner_type1.getSelectedItemId()).type.equals("transport"))
                {
                    if(!tla_transport_marka.isEmpty() && tla_transport_marka.getItem((int)spinner_transport_marka.getSelectedItemId()).type == null)
                        transport_marka="&filter[marka]="+tla_transport_marka.getItem((int)spinner_transport_marka.getSelectedItemId()).id;
                    if(!tla_transport_model.isEmpty() && tla_transport_model.getItem((int)spinner_transport_model.getSelectedItemId()).type == null)
                        transport_model="&filter[model]="+tla_transport_model.getItem((int)spinner_transport_model.getSelectedItemId()).id;
                    // For transport, the year bounds are added whenever the type matches, with or
                    // without text, in the same way as the area bounds for realty.
                    transport_year_min="&filter[year_min]=" + year_min.getText();
                    transport_year_max="&filter[year_max]=" + year_max.getText();
                }
                if(tla1.getItem((int)spinner_type1.getSelectedItemId()).type.equals("job"))
                {
                    if(!tla_job_vid.isEmpty() && tla_job_vid.getItem((int)spinner_job_vid.getSelectedItemId()).type == null)
                        job_vid="&filter[job_category]="+tla_job_vid.getItem((int)spinner_job_vid.getSelectedItemId()).id;
                    if(!tla_job_prof.isEmpty() && tla_job_prof.getItem((int)spinner_job_prof.getSelectedItemId()).type == null)
                        job_prof="&filter[job_spec]="+tla_job_prof.getItem((int)spinner_job_prof.getSelectedItemId()).id;
                }
                // Unlike area and year, the price bounds are added only when the field has text,
                // and they apply to every type.
                if (price_min.getText().length() != 0) filter_price_min="&filter[price_min]=" + price_min.getText();
                if (price_max.getText().length() != 0) filter_price_max="&filter[price_max]=" + price_max.getText();
                // Only the free-text query goes through Uri.encode; every other value is appended
                // as typed or as an id.
                if (et_search.getText().length() != 0) q_string="&q=" + Uri.encode(et_search.getText().toString());

                // The string starts with "&" because every part carries its own leading "&". For
                // example, with type "realty", section 12, rooms 2, s_min "30" and s_max empty, the
                // result is
                // "&type=realty&section=12&filter[rooms]=2&filter[s_min]=30&filter[s_max]=".
                advertsFilterDialogListener.AdvertsFilterDialogResult(type+section+city+city_district
                        +realty_rooms+realty_s_min+realty_s_max
                        +transport_marka+transport_model+transport_year_min+transport_year_max
                        +job_vid+job_prof
                        +filter_price_min+filter_price_max
                        +q_string);
                // Runs after the listener returns, so the listener receives the result while the
                // dialog is still open.
                getDialog().dismiss();
            }
        });

        // LinearLayout
        ll_type1 = (LinearLayout) v.findViewById(R.id.ll_type1);
        ll_type2 = (LinearLayout) v.findViewById(R.id.ll_type2);
        ll_type3 = (LinearLayout) v.findViewById(R.id.ll_type3);
        ll_city = (LinearLayout) v.findViewById(R.id.ll_city);
        ll_district = (LinearLayout) v.findViewById(R.id.ll_district);
        ll_transport = (LinearLayout) v.findViewById(R.id.ll_transport);
        ll_transport_model = (LinearLayout) v.findViewById(R.id.ll_transport_model);
        ll_job = (LinearLayout) v.findViewById(R.id.ll_job);
        ll_job_prof = (LinearLayout) v.findViewById(R.id.ll_job_prof);
        ll_rooms = (LinearLayout) v.findViewById(R.id.ll_rooms);
        ll_s = (LinearLayout) v.findViewById(R.id.ll_s);
        ll_year = (LinearLayout) v.findViewById(R.id.ll_year);

        // Spinner
        spinner_type1 = (Spinner) v.findViewById(R.id.spinner_type1);
        spinner_type2 = (Spinner) v.findViewById(R.id.spinner_type2);
        spinner_type3 = (Spinner) v.findViewById(R.id.spinner_type3);
        spinner_city = (Spinner) v.findViewById(R.id.spinner_city);
        spinner_district = (Spinner) v.findViewById(R.id.spinner_district);
        spinner_transport_marka = (Spinner) v.findViewById(R.id.spinner_transport_marka);
        spinner_transport_model = (Spinner) v.findViewById(R.id.spinner_transport_model);
        spinner_job_vid = (Spinner) v.findViewById(R.id.spinner_job_vid);
        spinner_job_prof = (Spinner) v.findViewById(R.id.spinner_job_prof);
        spinner_rooms = (Spinner) v.findViewById(R.id.spinner_rooms);

        // Filled from MainActivity.advertsType in that list's order, so a position in
        // spinner_type1 is also an index into MainActivity.advertsType, which both type listeners
        // rely on.
        tla1 = new AdvertsTypesListAdapter(getActivity(), new ArrayList<AdvertsClass.Type.Sections>());
        tla1.addAll(MainActivity.advertsType);
        spinner_type1.setAdapter(tla1);
        tla2 = new AdvertsTypesListAdapter(getActivity(), new ArrayList<AdvertsClass.Type.Sections>());
        spinner_type2.setAdapter(tla2);
        tla3 = new AdvertsTypesListAdapter(getActivity(), new ArrayList<AdvertsClass.Type.Sections>());
        spinner_type3.setAdapter(tla3);

        // The city, make and job-kind lists are filled by the load callbacks further down; their
        // dependent lists are filled by the selection listeners.
        tla_city = new AdvertsTypesListAdapter(getActivity(), new ArrayList<AdvertsClass.Type.Sections>());
        spinner_city.setAdapter(tla_city);
        tla_district = new AdvertsTypesListAdapter(getActivity(), new ArrayList<AdvertsClass.Type.Sections>());
        spinner_district.setAdapter(tla_district);
        tla_transport_marka = new AdvertsTypesListAdapter(getActivity(), new ArrayList<AdvertsClass.Type.Sections>());
        spinner_transport_marka.setAdapter(tla_transport_marka);
        tla_transport_model = new AdvertsTypesListAdapter(getActivity(), new ArrayList<AdvertsClass.Type.Sections>());
        spinner_transport_model.setAdapter(tla_transport_model);
        tla_job_vid = new AdvertsTypesListAdapter(getActivity(), new ArrayList<AdvertsClass.Type.Sections>());
        spinner_job_vid.setAdapter(tla_job_vid);
        tla_job_prof = new AdvertsTypesListAdapter(getActivity(), new ArrayList<AdvertsClass.Type.Sections>());
        spinner_job_prof.setAdapter(tla_job_prof);

        // Reacts to a new top-level type by showing only the field groups for realty, transport or
        // job, then rebuilding both section levels.
        spinner_type1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(tla1.getItem(i).type.equals("realty")) {
                    ll_rooms.setVisibility(View.VISIBLE);
                    ll_s.setVisibility(View.VISIBLE);
                } else {
                    ll_rooms.setVisibility(View.GONE);
                    ll_s.setVisibility(View.GONE);
                }

                if(tla1.getItem(i).type.equals("transport")) {
                    ll_transport.setVisibility(View.VISIBLE);
                    ll_year.setVisibility(View.VISIBLE);
                } else {
                    ll_transport.setVisibility(View.GONE);
                    ll_year.setVisibility(View.GONE);
                }

                if(tla1.getItem(i).type.equals("job")) {
                    ll_job.setVisibility(View.VISIBLE);
                } else {
                    ll_job.setVisibility(View.GONE);
                }

                // Both section lists are cleared before refilling, so no entry from the previously
                // chosen type remains.
                tla2.clear();
                tla3.clear();

                // Fills the second level from this type's sections and the third from the sections
                // of the first second-level entry, which matches the selection 0 just set. For a
                // type with sections [A, B] where A has [A1, A2], spinner 2 shows A, B and spinner
                // 3 shows A1, A2. Because of get(0), a non-null sections list must hold at least
                // one entry.
                if (MainActivity.advertsType.get(i).sections != null) {
                    tla2.addAll(MainActivity.advertsType.get(i).sections);
                    spinner_type2.setSelection(0);
                    ll_type2.setVisibility(View.VISIBLE);

                    if (MainActivity.advertsType.get(i).sections.get(0).sections != null) {
                        tla3.addAll(MainActivity.advertsType.get(i).sections.get(0).sections);
                        spinner_type3.setSelection(0);
                        ll_type3.setVisibility(View.VISIBLE);
                    } else {
                        ll_type3.setVisibility(View.GONE);
                    }
                } else {
                    ll_type2.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Refills the third level from the sections of the chosen second-level entry under the
        // currently selected top-level type, and hides the third row when that entry has none.
        spinner_type2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Cleared first, so a second-level entry without sections leaves the third list
                // empty.
                tla3.clear();
                if (MainActivity.advertsType.get((int)spinner_type1.getSelectedItemId()).sections.get((int)spinner_type2.getSelectedItemId()).sections != null) {
                    tla3.addAll(MainActivity.advertsType.get((int)spinner_type1.getSelectedItemId()).sections.get(i).sections);
                    spinner_type3.setSelection(0);
                    ll_type3.setVisibility(View.VISIBLE);
                } else {
                    ll_type3.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Rebuilds the district list for the chosen city entry. The list is cleared and refilled
        // from the entry's sections, if any. A catch-all entry is then inserted at position 0 and
        // selected. When the entry has no sections, the row is hidden but the list still holds
        // that one entry, so tla_district is not empty afterwards.
        spinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                tla_district.clear();
                if (tla_city.getItem(i).sections != null) {
                    tla_district.addAll(tla_city.getItem(i).sections);
                    ll_district.setVisibility(View.VISIBLE);
                } else {
                    ll_district.setVisibility(View.GONE);
                }
                // Inserted after the refill so it ends up first, whatever the entry's sections
                // were.
                tla_district.insert(new AdvertsClass.Type.Sections(0, "all", "Все города"),0);
                spinner_district.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Follows the same cascade as the city listener: a make selection rebuilds the model list
        // with a catch-all first entry and selects it.
        spinner_transport_marka.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                tla_transport_model.clear();
                if(tla_transport_marka.getItem(i).sections != null) {
                    tla_transport_model.addAll(tla_transport_marka.getItem(i).sections);
                    ll_transport_model.setVisibility(View.VISIBLE);
                } else {
                    ll_transport_model.setVisibility(View.GONE);
                }
                tla_transport_model.insert(new AdvertsClass.Type.Sections(0, "all", "Все модели"),0);
                spinner_transport_model.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Follows the same cascade for job kind and profession: the profession list is rebuilt
        // from the chosen kind's sections, with a catch-all entry first.
        spinner_job_vid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                tla_job_prof.clear();
                if(tla_job_vid.getItem(i).sections != null) {
                    tla_job_prof.addAll(tla_job_vid.getItem(i).sections);
                    ll_job_prof.setVisibility(View.VISIBLE);
                } else {
                    ll_job_prof.setVisibility(View.GONE);
                }
                tla_job_prof.insert(new AdvertsClass.Type.Sections(0, "all", "Все профессии"),0);
                spinner_job_prof.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The three loads start one after another without waiting for each other. Until a callback
        // runs, its adapter stays empty, and the isEmpty checks in onClick then skip that filter.
        new AdvertsManager().getCityType(new AdvertsManager.GetTypeListener() {
            @Override
            public void onPreQuery() {}

            @Override
            public void onPostQuery(AdvertsClass.Type type) {
                // A null result leaves the city list as it was, which is empty if no earlier load
                // succeeded.
                if (type != null) {
                    typeTree_city=type;

                    tla_city.clear();
                    tla_city.addAll(type.objects);
                    // Inserted after addAll so the catch-all entry sits at position 0, ahead of
                    // the loaded objects.
                    tla_city.insert(new AdvertsClass.Type.Sections(0, "all", "Все области"),0);
                }
            }
        });

        new AdvertsManager().getTransportType(new AdvertsManager.GetTypeListener() {
            @Override
            public void onPreQuery() {}

            @Override
            public void onPostQuery(AdvertsClass.Type type) {
                // As with cities, a null answer leaves the make list untouched.
                if (type != null) {
                    typeTree_transport=type;

                    tla_transport_marka.clear();
                    tla_transport_marka.addAll(type.objects);
                    tla_transport_marka.insert(new AdvertsClass.Type.Sections(0, "all", "Все марки"),0);
                }
            }
        });

        new AdvertsManager().getJobType(new AdvertsManager.GetTypeListener() {
            @Override
            public void onPreQuery() {}

            @Override
            public void onPostQuery(AdvertsClass.Type type) {
                // As with cities, a null answer leaves the job-kind list untouched.
                if (type != null) {
                    typeTree_job=type;

                    tla_job_vid.clear();
                    tla_job_vid.addAll(type.objects);
                    tla_job_vid.insert(new AdvertsClass.Type.Sections(0, "all", "Все виды"),0);
                }
            }
        });

        return v;
    }
    /**
     * Both overrides only call the superclass. The listener is called from the search button
     * alone, so dismissing or cancelling the dialog sends no filter.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
