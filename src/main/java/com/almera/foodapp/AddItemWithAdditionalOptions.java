/*
 * Shows a dialog where the user picks add-on options for one menu item and sees the price update
 * as they choose. On confirm it writes the chosen option ids, the final price and a readable
 * summary into the fragment's argument Bundle, then calls the host's NoticeDialogListener.
 * newInstance puts the option groups in a static field and the other inputs in arguments, which
 * onCreate reads back. onCreateDialog builds one Spinner for each single-select group and one
 * CheckBox for each option of a multiple-select group. Each view's id is an index into locators,
 * which the two listeners use to find their group and option while sharing currentPrice,
 * addedAdditions and additionsDecs.
 */
package com.almera.foodapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class AddItemWithAdditionalOptions extends DialogFragment {

    public static final String ACT = "AdditionalOptions";

    /**
     * Static, so every instance reads whatever newInstance stored last. The outer key is the group
     * index and the inner key is the option index; each option map holds "singleSelect",
     * "additionOptionId", "additionOptionName", "additionOptionAdditionalPrice" (the text "null"
     * when there is no extra price) and "additionOptionAdditionalDisplayPrice".
     */
    private static SparseArray<SparseArray<HashMap<String, String>>> addOptionsList = new SparseArray<>();
    NoticeDialogListener mListener;
    LayoutInflater inflater;
    View convertView;
    String[] restData;

    HashMap<String, String> item;

    /**
     * Running total: starts at "priceWithDiscount" and both listeners add or subtract option
     * prices as the user picks them.
     */
    Double currentPrice;
    ArrayList<String> addOptionsTitles;

    /**
     * The position in this list equals the id given to a Spinner or CheckBox. The value is "i" for
     * a spinner group or "i_j" for option j of checkbox group i.
     */
    ArrayList<String> locators = new ArrayList<>();

    /**
     * Index i holds the extra price currently counted for group i. For multiple-select groups it
     * stays 0. onSpinnerChange uses it to take off the old choice before adding the new one.
     */
    ArrayList<Double> spinnerCurrentValues = new ArrayList<>();

    /**
     * Selected option ids, keyed "i" for a single-select group and "i_j" for each checked
     * checkbox.
     */
    HashMap<String, String> addedAdditions = new HashMap<>();
    /**
     * Keyed by group index as text; holds the names of the options picked in that group, used to
     * build the summary string.
     */
    HashMap<String, SparseArray<String>> additionsDecs = new HashMap<>();

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    public AddItemWithAdditionalOptions() {
    }

    /**
     * Only the option groups skip the Bundle and go into the static field, so a later call
     * replaces the groups seen by any instance already created.
     */
    public static AddItemWithAdditionalOptions newInstance(SparseArray<SparseArray<HashMap<String, String>>> addOptionsListAllOptions,
                                                    ArrayList<String> addOptionsTitles,
                                                    HashMap<String, String> item, String[] restData) {

        AddItemWithAdditionalOptions fragment = new AddItemWithAdditionalOptions();
        Bundle args = new Bundle();
        addOptionsList = addOptionsListAllOptions;
        args.putSerializable("restData", restData);
        args.putSerializable("titles", addOptionsTitles);
        args.putSerializable("item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unchecked casts that rely on the keys and types written by newInstance.
        item = (HashMap<String, String>) getArguments().getSerializable("item");

        addOptionsTitles = (ArrayList<String>) getArguments().getSerializable("titles");
        restData = (String[]) getArguments().getSerializable("restData");

    }

    @Override
    public void onAttach(Activity activity) {
        // Fails fast with a ClassCastException if the host activity can't receive the button
        // callbacks.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * Removes trailing marks from ".,:;!?" one at a time by recursion: "Size:" becomes "Size" and
     * "Extras?!" becomes "Extras". An empty string makes substring throw
     * StringIndexOutOfBoundsException, and so does a title made only of these marks once it has
     * been cut down to nothing.
     */
    public String formatTitle(String nameFormat) {
        String ret;
        String separator = ".,:;!?";
        if (separator.contains(nameFormat.substring(nameFormat.length() - 1))) {
            ret = formatTitle(nameFormat.substring(0, nameFormat.length() - 1));
        } else {
            ret = nameFormat;
        }
        return ret;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When there are no option groups, this builder is returned with no view and no buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        if (addOptionsList.size() > 0) {
            inflater = getActivity().getLayoutInflater();

            convertView = inflater.inflate(R.layout.display_menu_additions, null);
            builder.setView(convertView);

            // Throws NumberFormatException if "priceWithDiscount" is not numeric text.
            currentPrice = Double.parseDouble(item.get("priceWithDiscount"));

            LinearLayout addOptions = (LinearLayout) convertView.findViewById(R.id.additions_list);
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // The base-price row is only added for a nonzero base price.
            if (currentPrice != 0) {
                LinearLayout baseArt = (LinearLayout) inflater.inflate(R.layout.display_menu_additions_base,
                        null);
                ((TextView) baseArt.findViewById(R.id.additions_option_base_price)).setText(
                        item.get("currPre") +
                                SkyFoodTextFormatter.sFormatPrice(currentPrice, SkyFoodConfiguration
                                        .sGetLocale(Locale.getDefault().getLanguage())) +
                                item.get("currPos"));
                addOptions.addView(baseArt);
            }

            // Groups are read with get(i), so their keys must run 0 to size-1; a missing key gives
            // null here.
            for (int i = 0; i < addOptionsList.size(); i++) {
                SparseArray<HashMap<String, String>> addOption = addOptionsList.get(i);

                // The first option's "singleSelect" decides the layout for the whole group: "1"
                // gives a spinner and anything else gives checkboxes.
                LinearLayout option = (LinearLayout) inflater
                        .inflate(addOption.get(0).get("singleSelect")
                                 .equals("1") ? R.layout.display_menu_additions_single : R.layout.display_menu_additions_multiple, null);

                ((TextView) option.findViewById(R.id.option_title)).setText(addOptionsTitles.get(i));

                // Stays "0" for checkbox groups, because nothing is checked at the start.
                String currentAdditionalPrice = "0";
                if (addOption.get(0).get("singleSelect").equals("1")) {
                    final Spinner spinnerOption = (Spinner) option.findViewById(R.id.additions_options_single);

                    String[] state = new String[addOption.size()];

                    for (int j = 0; j < addOption.size(); j++) {
                        String currentDisplayPrice = addOption.get(j).get("additionOptionAdditionalDisplayPrice");
                        // An empty display price is shown as a formatted zero with the item's
                        // currency prefix and suffix.
                        if (currentDisplayPrice.equals("")) {
                            currentDisplayPrice =
                                    item.get("currPre") +
                                            SkyFoodTextFormatter.sFormatPrice(0.0,SkyFoodConfiguration
                                                    .sGetLocale(Locale.getDefault().getLanguage())) +
                                            item.get("currPos");
                        }

                        state[j] = addOption.get(j).get("additionOptionName") + " " + currentDisplayPrice;
                    }

                    // The spinner starts on position 0, so that option's price, id and name are
                    // counted at once. For example, a base of 10.0 and a first option of 1.5 give
                    // 11.5.
                    if (!addOption.get(0).get("additionOptionAdditionalPrice").equals("null")) {
                        currentAdditionalPrice = addOption.get(0).get("additionOptionAdditionalPrice");
                    }

                    currentPrice += Double.parseDouble(currentAdditionalPrice);
                    addedAdditions.put(i + "", addOption.get(0).get("additionOptionId"));

                    SparseArray<String> tempOptions = new SparseArray<>();
                    tempOptions.put(0, addOption.get(0).get("additionOptionName"));
                    additionsDecs.put(i + "", tempOptions);

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_item, state);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // locators is set when the field is declared, so the id here is its current
                    // size and equals the index where the locator is added below.
                    int id;
                    if (locators == null)
                        id = 0;
                    else
                        id = locators.size();

                    // This replaces the layout id, so the listener can find the group from the
                    // view itself.
                    spinnerOption.setId(id);

                    locators.add(id, i + "");

                    // The listener is set before the adapter. If the spinner then reports position
                    // 0, the listener subtracts the price stored in spinnerCurrentValues and adds
                    // the same price back, so the preselected option is not counted twice.
                    spinnerOption.setOnItemSelectedListener(onSpinnerChange(spinnerOption));

                    spinnerOption.setAdapter(adapter);
                    addOptions.addView(option);
                } else {
                    LinearLayout multipleOptions = (LinearLayout) option.findViewById(R.id.additions_options_multiple);

                    for (int j = 0; j < addOption.size(); j++) {
                        String currentDisplayPrice = addOption.get(j).get("additionOptionAdditionalDisplayPrice");
                        if (currentDisplayPrice.equals("")) {
                            currentDisplayPrice =
                                    item.get("currPre") +
                                            SkyFoodTextFormatter.sFormatPrice(0.0, SkyFoodConfiguration
                                                    .sGetLocale(Locale.getDefault().getLanguage())) +
                                            item.get("currPos");
                        }

                        // Checkboxes start unchecked, so nothing is added to the price or the
                        // selections until one is clicked.
                        CheckBox checkOption = new CheckBox(getActivity());
                        int id;
                        if (locators == null)
                            id = 0;
                        else
                            id = locators.size();

                        checkOption.setId(id);

                        // "i_j" lets onCheckBoxChange find both the group and the option from the
                        // box's id.
                        locators.add(id, i + "_" + j);

                        checkOption.setText(addOption.get(j).get("additionOptionName") + " + " + currentDisplayPrice);
                        checkOption.setOnClickListener(onCheckBoxChange(checkOption));

                        multipleOptions.addView(checkOption);
                    }

                    addOptions.addView(option);
                }

                // add(i, ...) works because exactly i values were added before, one per earlier
                // group.
                spinnerCurrentValues.add(i, Double.parseDouble(currentAdditionalPrice));
            }

            TextView itemPrice = (TextView) convertView.findViewById(R.id.additions_price);
            itemPrice.setText(item.get("currPre") + SkyFoodTextFormatter.
                    sFormatPrice(currentPrice, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + item.get("currPos"));

            // Results go into the fragment's own arguments, so the host reads them from the
            // fragment passed to onDialogPositiveClick.
            builder.setPositiveButton(R.string.add2cart, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getArguments().putSerializable("addedAdditions", addedAdditions);
                    // Stored as Double text, for example "11.5".
                    getArguments().putString("itemPrice", currentPrice + "");
                    // HashMap order is unspecified, so groups may not follow display order. The
                    // result looks like "Size: Large; Extras: Cheese, Bacon". A multiple-choice
                    // group that was checked and then fully unchecked has no entry left.
                    Iterator it = additionsDecs.entrySet().iterator();
                    StringBuilder addOpsDec = new StringBuilder();
                    int h = 0;
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        String indexStr = pair.getKey().toString();
                        SparseArray<String> single_multiple_addOpsDec = additionsDecs.get(indexStr);

                        // The map key is the group index, so it selects that group's title.
                        String title = addOptionsTitles.get(Integer.parseInt(indexStr)).trim();
                        addOpsDec.append(formatTitle(title) + ": ");

                        // Null entries are skipped. A comma follows each entry except the one at
                        // the last index.
                        for (int i = 0; i < single_multiple_addOpsDec.size(); i++) {
                            if (single_multiple_addOpsDec.valueAt(i) != null) {
                                addOpsDec.append(single_multiple_addOpsDec.valueAt(i));
                                if (i != single_multiple_addOpsDec.size() - 1) {
                                    addOpsDec.append(", ");
                                }
                            }
                        }
                        // h counts the groups already written, so no "; " is added after the last
                        // group.
                        if (h != additionsDecs.size() - 1) {
                            addOpsDec.append("; ");
                        }
                        h++;
                    }

                    getArguments().putString("additionsDecs", addOpsDec.toString());

                    // Called only after all three result values are in the arguments.
                    mListener.onDialogPositiveClick(AddItemWithAdditionalOptions.this);
                }
            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener.onDialogNegativeClick(AddItemWithAdditionalOptions.this);
                        }
                    });
        }

        return builder.create();
    }

    /**
     * Runs on each click. The box's id gives "i_j" through locators, and that option's price is
     * read again each time ("null" counts as 0).
     */
    View.OnClickListener onCheckBoxChange(final CheckBox checkOption) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int id = checkOption.getId();
                boolean isChecked = checkOption.isChecked();

                String[] indexes = locators.get(id).split("_");

                double finalAdditionalPrice = 0;
                TextView itemPrice = (TextView) convertView.findViewById(R.id.additions_price);

                String currentAdditionalPrice;
                if (!addOptionsList.get(Integer.parseInt(indexes[0])).get(Integer.parseInt(indexes[1])).get(
                        "additionOptionAdditionalPrice").equals("null")) {
                    currentAdditionalPrice =
                            addOptionsList.get(Integer.parseInt(indexes[0])).get(Integer.parseInt(indexes[1])).get(
                                    "additionOptionAdditionalPrice");
                } else {
                    currentAdditionalPrice = "0";
                }

                finalAdditionalPrice = Double.parseDouble(currentAdditionalPrice);

                if (isChecked) {

                    // The key matches the "i_j" form that the unchecked branch below removes.
                    addedAdditions.put(indexes[0] + "_" + indexes[1],
                            addOptionsList.get(Integer.parseInt(indexes[0])).get(Integer.parseInt(indexes[1])).get("additionOptionId"));

                    SparseArray<String> status = new SparseArray<>();
                    if (additionsDecs.containsKey(indexes[0])) {
                        status = additionsDecs.get(indexes[0]);
                    }

                    // Next free key after the largest one, so earlier removals don't cause overwrites
                    int nextKey = status.size() == 0 ? 0 : status.keyAt(status.size() - 1) + 1;
                    status.put(nextKey, addOptionsList.get(Integer.parseInt(indexes[0])).get(Integer.parseInt(indexes[1])).get("additionOptionName"));

                    additionsDecs.put(indexes[0], status);

                    currentPrice += finalAdditionalPrice;
                } else {
                    // An ArrayIndexOutOfBoundsException thrown in this branch is caught below, and
                    // then the price subtraction is skipped.
                    try {
                        addedAdditions.remove(indexes[0] + "_" + indexes[1]);
                        SparseArray<String> status = new SparseArray<>();
                        if (additionsDecs.containsKey(indexes[0])) {
                            status = additionsDecs.get(indexes[0]);
                        }

                        // SparseArray.indexOfValue compares with ==. It finds the name because the
                        // same String object from the option map was stored when the box was
                        // checked.
                        status.remove(status.keyAt(status.indexOfValue(addOptionsList.get(Integer.parseInt(indexes[0])).get(Integer.parseInt(indexes[1])).get("additionOptionName"))));

                        // A group with no names left is removed, so it doesn't appear in the
                        // summary.
                        if (status.size() > 0) {
                            additionsDecs.put(indexes[0], status);
                        } else {
                            additionsDecs.remove(indexes[0]);
                        }

                        currentPrice -= finalAdditionalPrice;
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                }

                itemPrice.setText(item.get("currPre") + SkyFoodTextFormatter
                        .sFormatPrice(currentPrice, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + item.get("currPos"));
            }
        };
    }

    /**
     * Replaces the group's previous choice. For example, with a total of 11.5 and the old option
     * at 1.5, picking 2.0 gives 11.5 − 1.5 + 2.0 = 12.0.
     */
    AdapterView.OnItemSelectedListener onSpinnerChange(final Spinner spinnerOption) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int spinnerId = spinnerOption.getId();
                // For spinners the locator is the plain group index "i".
                String indexes = locators.get(spinnerId);

                TextView itemPrice = (TextView) convertView.findViewById(R.id.additions_price);

                currentPrice -= spinnerCurrentValues.get(Integer.parseInt(indexes));

                String currentAdditionalPrice;
                if (!addOptionsList.get(Integer.parseInt(indexes)).get(position).get("additionOptionAdditionalPrice").equals("null")) {
                    currentAdditionalPrice =
                            addOptionsList.get(Integer.parseInt(indexes)).get(position).get("additionOptionAdditionalPrice");
                } else {
                    currentAdditionalPrice = "0";
                }

                // Saved so the next change can subtract this price.
                spinnerCurrentValues.set(Integer.parseInt(indexes), Double.parseDouble(currentAdditionalPrice));

                double finalAdditionalPrice = Double.parseDouble(currentAdditionalPrice);

                // Overwrites the group's single entry, because only one option can be chosen.
                addedAdditions.put(indexes,
                        addOptionsList.get(Integer.parseInt(indexes)).get(position).get("additionOptionId"));

                // A fresh one-entry array replaces the group's name list.
                SparseArray<String> tempOptions = new SparseArray<>();
                tempOptions.put(0,
                        addOptionsList.get(Integer.parseInt(indexes)).get(position).get("additionOptionName"));
                additionsDecs.put(indexes, tempOptions);

                currentPrice += finalAdditionalPrice;
                itemPrice.setText(item.get("currPre") + SkyFoodTextFormatter
                        .sFormatPrice(currentPrice, SkyFoodConfiguration.sGetLocale(Locale.getDefault().getLanguage())) + item.get("currPos"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }
}
