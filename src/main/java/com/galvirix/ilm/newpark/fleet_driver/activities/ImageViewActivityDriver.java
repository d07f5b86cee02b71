/*
 * Shows the images stored locally for one shipment and document definition code, optionally
 * narrowed to one stop, all read from the launching intent. With exactly one matching row it
 * decodes that row's Base64 text into a bitmap in the single image view. With several rows it
 * hides the image view and fills the grid through an image adapter. Tapping a grid item opens a
 * single-image screen with that row's Base64 string.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.adapters.ImageAdapter;
import com.galvirix.ilm.newpark.models.ImageSaved;

import java.util.List;

public class ImageViewActivityDriver  extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.image));
        ImageView imageView=findViewById(R.id.image_view);
        GridView gridView=(GridView)findViewById(R.id.grid_image_view);
        String shipmentId=getIntent().getStringExtra("shipmentId");
        String definitionCode=getIntent().getStringExtra("definitionCode");
        // A missing stopNumber extra defaults to 0, and the next branch treats 0 as "no stop
        // filter", so images from every stop of the shipment are listed.
        Integer stopNumber=getIntent().getIntExtra("stopNumber",0);

        List<ImageSaved> list=null;
        if(stopNumber==0){
           list = ImageSaved.findWithQuery(ImageSaved.class,"select * from image_saved where shipment_id=? and document_definition_code=?",shipmentId,definitionCode);

        }
        else {
            // The stop column is bound as text, so stop 3 is passed as "3".
            list = ImageSaved.findWithQuery(ImageSaved.class, "select * from image_saved where shipment_id=? and document_definition_code=? and stop_Num=?", shipmentId, definitionCode,stopNumber.toString());
        }
        Log.d("ImageSaved","list"+list);
        // With no matching rows neither view's visibility is touched, so the layout's default
        // state is shown.
        if(list==null||list.size()<=0 ){

        }
        else if(list.size()==1){
            imageView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
            // If the decoded bytes are not a readable image, decodeByteArray returns null and the
            // view is left blank.
            byte[] decodeString = Base64.decode(list.get(0).getImageString(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            // The view fills its parent, centred, with 50 pixels of padding on each side.
            imageView.setPadding(50,50,50,50);
            imageView.setLayoutParams(params);
            imageView.setImageBitmap(bitmap);

        }
        else{
            imageView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
            gridView.setAdapter(new ImageAdapter(this,list));
        }
        // The listener is set in every case, but it only fires when the grid has items, which
        // happens only in the multi-image branch. The cast assumes the adapter's items are the
        // ImageSaved rows.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageSaved obj = (ImageSaved) parent.getItemAtPosition(position);
                Intent intent=new Intent(getApplicationContext(),SingleViewActivityDriver.class);
                intent.putExtra("imageString",obj.getImageString());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the menu has no home_screen item, so that item must exist in
        // the menu.
        menu.findItem(R.id.home_screen).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }
}
