/*
 * Loads three Prompt typefaces from the app's assets once, through a lazily created singleton, and
 * applies them across a view tree. setFonts walks a ViewGroup depth-first and picks a font for
 * each child from its tag string: "medium", "regular" or "semiBold". getinstance must have run
 * before setFonts can be called, and before the public static promptRegular holds a font. Children
 * whose tag matches none of the three strings keep their current typeface.
 */
package com.galvirix.ilm.newpark.mud_engineer.models;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TextInputLayout;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FontUtils {

    /**
     * Stays null until the first getinstance call, then holds the same object for the life of the
     * process.
     */
    private static FontUtils instance = null;

    /**
     * Static and public, so other classes can read it without an instance, but it is assigned only
     * inside the constructor and is null until getinstance has run once.
     */
    public static Typeface promptRegular;
    private Typeface promptMedium;
    private final Typeface promptSemiBold;

    Context context;

    /**
     * Each font file is read from the assets folder here, once per process, so later setFonts
     * calls reuse the loaded Typeface objects instead of reading the files again.
     */
    private FontUtils(Context context) {

        promptMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Prompt-Medium.ttf");
        promptRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Prompt-Regular.ttf");
        promptSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/Prompt-SemiBold.ttf");



    }

    /**
     * Only direct children are checked in this loop. Nested containers are reached by the
     * recursive calls further down, so a whole layout is covered when its root is passed in.
     */
    public void setFonts(ViewGroup children){


            for (int i = 0; i < children.getChildCount(); i++) {

                if (children.getChildAt(i) instanceof TextView) {
                    // String.valueOf turns a missing tag into the text null, so an untagged view
                    // matches no branch and no exception is thrown. The comparison is
                    // case-sensitive, so a tag of "SemiBold" is ignored.
                    if (String.valueOf(children.getChildAt(i).getTag()).equals("medium")){
                        ((TextView) children.getChildAt(i)).setTypeface(promptMedium);
                    }else if (String.valueOf(children.getChildAt(i).getTag()).equals("regular")){
                        ((TextView) children.getChildAt(i)).setTypeface(promptRegular);
                    }else if (String.valueOf(children.getChildAt(i).getTag()).equals("semiBold")){
                        ((TextView) children.getChildAt(i)).setTypeface(promptSemiBold);
                    }
                } else if (children.getChildAt(i) instanceof EditText) {
                    if (String.valueOf(children.getChildAt(i).getTag()).equals("medium")){
                        ((EditText) children.getChildAt(i)).setTypeface(promptMedium);
                    }else if (String.valueOf(children.getChildAt(i).getTag()).equals("regular")){
                        ((EditText) children.getChildAt(i)).setTypeface(promptRegular);
                    }else if (String.valueOf(children.getChildAt(i).getTag()).equals("semiBold")){
                        ((EditText) children.getChildAt(i)).setTypeface(promptSemiBold);
                    }
                }
                else if (children.getChildAt(i) instanceof Button) {
                    if (String.valueOf(children.getChildAt(i).getTag()).equals("medium")){
                        ((EditText) children.getChildAt(i)).setTypeface(promptMedium);
                    }else if (String.valueOf(children.getChildAt(i).getTag()).equals("regular")){
                        ((EditText) children.getChildAt(i)).setTypeface(promptRegular);
                    }else if (String.valueOf(children.getChildAt(i).getTag()).equals("semiBold")){
                        ((EditText) children.getChildAt(i)).setTypeface(promptSemiBold);
                    }
                }
                else if (children.getChildAt(i) instanceof TextInputLayout) {
                    // Setting the typeface on the TextInputLayout styles its floating label, while
                    // the recursion below reaches the EditText it wraps.
                    if (String.valueOf(children.getChildAt(i).getTag()).equals("medium")){
                        ((TextInputLayout) children.getChildAt(i)).setTypeface(promptMedium);
                    }else if (String.valueOf(children.getChildAt(i).getTag()).equals("regular")){
                        ((TextInputLayout) children.getChildAt(i)).setTypeface(promptRegular);
                    }else if (String.valueOf(children.getChildAt(i).getTag()).equals("semiBold")){
                        ((TextInputLayout) children.getChildAt(i)).setTypeface(promptSemiBold);
                    }
                    // A TextInputLayout is itself a ViewGroup, so the walk continues into its
                    // children and their own tags are applied as well.
                    setFonts((ViewGroup) children.getChildAt(i));
                }
                else if (children.getChildAt(i) instanceof ViewGroup){
                    // Any other container is descended into, so the recursion depth equals the
                    // depth of the view tree.
                    setFonts((ViewGroup) children.getChildAt(i));
                }
            }

    }

    /**
     * The first caller's Context is used to load the fonts. Every later call returns the existing
     * instance and ignores the Context it is given.
     */
    public static FontUtils getinstance(Context context){
        if (instance == null){
            instance = new FontUtils(context);
        }
        return instance;
    }
}
