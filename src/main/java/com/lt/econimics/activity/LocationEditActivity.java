/*
 * Lets the user pick a province and then a city from area lists read through a content provider,
 * starting from the two areas passed in the launching intent. The chosen province decides which
 * cities load: selecting one queries its cities and rebuilds the city spinner. The current choices
 * live in the province and city fields. The spinner listeners update them, and the header's
 * confirm button returns them to the caller as extras.
 */
package com.lt.econimics.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lt.econimics.R;
import com.lt.econimics.model.Area;
import com.lt.econimics.providers.AreaProvider;
import com.lt.econimics.providers.Tables;

import java.util.List;

public class LocationEditActivity extends BaseActivity {
    private Context mContext;
    private Spinner mProvinceSp, mCitySp;
    /**
     * Latest picks, overwritten by the spinner listeners and sent back by the confirm button.
     */
    private Area province, city;
    private ArrayAdapter<Area> proAdapt, cityAdapt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.userinfo_edit_location);
        super.onCreate(savedInstanceState);
        mContext = this;

        mProvinceSp = (Spinner) findViewById(R.id.sp_more_userinfo_province);
        mCitySp = (Spinner) findViewById(R.id.sp_more_userinfo_city);
        
        // Both extras must be present, since the preselection loops call getArea_id on them.
        province=(Area) getIntent().getSerializableExtra("province");
        city=(Area) getIntent().getSerializableExtra("city");
        
        initProvinceSp();
    }

    private void initProvinceSp() {
        final List<Area> provinces = getProvinces();

        proAdapt = new ArrayAdapter<Area>(mContext, android.R.layout.simple_spinner_item, provinces);
        proAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProvinceSp.setPrompt("请选择省份");
        mProvinceSp.setAdapter(proAdapt);
        mProvinceSp.setOnItemSelectedListener(new OnItemSelectedListener() {

            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing province reloads its cities and replaces the city adapter; the city
                // field still holds the earlier city, so initCitySp reselects it only if it
                // belongs to the new province.
                province=provinces.get(position);
                List<Area> cities=getCities(province);
                initCitySp(cities);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        // Preselects the incoming province by area id and stops at the first match; the resulting
        // selection reaches the listener above, which is how the city spinner gets filled.
        for(int i=0;i<proAdapt.getCount();i++){
            if(proAdapt.getItem(i).getArea_id()==province.getArea_id()){
                mProvinceSp.setSelection(i);
                break;
            }
        }
    }
    
    /**
     * Builds a fresh adapter and listener on each call, so the city list always belongs to the
     * province last chosen.
     */
    private void initCitySp(final List<Area> cities){
        cityAdapt = new ArrayAdapter<Area>(mContext, android.R.layout.simple_spinner_item, cities);
        cityAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCitySp.setPrompt("请选择城市");
        mCitySp.setAdapter(cityAdapt);
        mCitySp.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                city=cities.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Example: returning to a province that contains the current city reselects it; a province
        // without it leaves the spinner on its first city, and the listener then overwrites city.
        for(int i=0;i<cityAdapt.getCount();i++){
            if(cityAdapt.getItem(i).getArea_id()==city.getArea_id()){
                mCitySp.setSelection(i);
                break;
            }
        }
    }

    private List<Area> getProvinces() {
        Cursor proCursor = getContentResolver().query(Tables.Area.CONTENT_URI, AreaProvider.COMMON_PROJECTION, null,
                null, null);
        // The cursor is closed right after conversion, so getAreaList must copy every row it needs
        // into the returned list.
        List<Area> provinces = AreaProvider.getAreaList(proCursor);
        proCursor.close();
        return provinces;
    }
    
    private List<Area> getCities(Area _province){
        // Cities come from the cities URI with the province's area id appended as the last path
        // segment.
        Cursor cityCursor = getContentResolver().query(
                ContentUris.withAppendedId(Tables.Area.CONTENT_CITIES_URL, _province.getArea_id()),
                AreaProvider.COMMON_PROJECTION, null, null, null);
        List<Area> cities = AreaProvider.getAreaList(cityCursor);
        cityCursor.close();
        return cities;
    }

    @Override
    void initFrameHead() {
        RelativeLayout mHeadRt = (RelativeLayout) findViewById(R.id.common_head);
        final Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
        final TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
        final Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);

        // head left
        mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
        mHeadLeftBtn.setVisibility(View.VISIBLE);
        mHeadLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Back reports RESULT_OK but attaches no intent, so the caller gets no areas
                // through this path.
                setResult(RESULT_OK);
                finish();
            }
        });

        // head title
        mHeadTitleTv.setText(R.string.more_location_edit_title);

        // head right
        mHeadRightBtn.setBackgroundResource(R.drawable.btn_headsend_selector);
        mHeadRightBtn.setText(R.string.head_sure);
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Confirm returns the current province and city fields under the same extra keys
                // used on input.
                Intent intent=new Intent();
                intent.putExtra("city", city);
                intent.putExtra("province", province);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }
}
