/*
 * Spinner adapter that builds every row from the img_spinner_item layout in one of two modes
 * chosen by the constructor. In image mode each position shows an image and, when the system
 * language is Russian, a label from unitNames. In colour mode each row is a plain coloured
 * background taken from colorArray. getView and getDropDownView both delegate to buildView, and
 * getCount reports the size of whichever source the current mode uses.
 */
package geo.convert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import trbw.note_2b16.R;

/**
 * A custom ArrayAdapter used by a Spinner to display images or colors
 *
 */
 public class ImageSpinnerAdapter extends ArrayAdapter<Integer>{
   /**
    * Labels are indexed by spinner position, so position 0 gets an empty label; buildView falls
    * back to an empty label for positions past the end.
    */
   private String[] unitNames = {"", "кнп", "бмп", "батр", "танк","сао", "рсзо", "мин."};
   
   
        // Declare Variables
        public int[] colorArray;
        ArrayList<Integer> imageIds;
        Context context;
        LayoutInflater inflater;
        boolean useColors = false;
 
        /**
         * Image mode: pics goes to the base ArrayAdapter and is also kept as imageIds, which
         * getCount and buildView read.
         */
        public ImageSpinnerAdapter(Context context, int item, ArrayList<Integer> pics) {
            super(context, item, pics);
            this.imageIds = pics;
            this.context = context;
            // Layout inflator to call external xml layout ()
            inflater = ( LayoutInflater )context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            useColors = false;
            
        
            
        }

        /**
         * Colour mode applies when color is true. The base adapter receives no items, so the
         * colorArray length returned by getCount is what sets the row count.
         */
        public ImageSpinnerAdapter(Context context, int item, int[] colorArray, boolean color) {
            super(context, item);
            this.colorArray = colorArray;
            this.context = context;
            // Layout inflator to call external xml layout ()
            inflater = ( LayoutInflater )context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            useColors = color;
            
        
            
        }
        
 
        // Builds a new item view for the given position
        public View buildView(int position, View convertView, ViewGroup parent) {
 
            // convertView is not reused, so each call inflates a new row.
            View retval = inflater.inflate(R.layout.img_spinner_item, parent, false);
 
            ImageView imageView = retval.findViewById(R.id.image_ImgSpinner);
            TextView text_unit = retval.findViewById(R.id.txt_ImgSpinner);
            boolean russian = true;
            if(!useColors)
            {
            imageView.setImageResource(imageIds.get(position));
            // Resources.getSystem() is static, so the language comes from the system configuration
            // rather than from context. The first two characters of the locale string, such as ru
            // from ru_RU, decide whether labels are shown.
            Locale currentLocale = context.getResources().getSystem().getConfiguration().locale;
            String lang = currentLocale.toString().substring(0,2);
            if (lang.equals("ru")) {russian = true;}else{russian = false;}
            
            if(russian)
            {
                if(position<unitNames.length)
                text_unit.setText(unitNames[position]);
                else
                text_unit.setText("");
                    
            }else
            {text_unit.setText("");}
            }
            else{
               // The background colour is set only for positions inside colorArray, while the
               // image and text are hidden in every colour-mode row.
               if(position<colorArray.length)
               {LinearLayout linLayout = retval.findViewById(R.id.cnt_ImgSpinner);
               linLayout.setBackgroundColor(colorArray[position]);}
                imageView.setVisibility(View.INVISIBLE);
                text_unit.setVisibility(View.INVISIBLE);
                
            }
            
            return retval; // Return the view
        }
 
        // Return size of array
        @Override
        public int getCount() {
           if(useColors)
           
           return colorArray.length;
           else
           return imageIds.size();
        }
 
       
 
        @ Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return buildView(position,convertView, parent);
        }
 
        @ Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            return buildView(position,convertView, parent);
        }

    }
