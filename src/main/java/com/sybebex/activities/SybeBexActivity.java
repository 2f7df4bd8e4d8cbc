/*
 * Shows a searchable list of document files found through MediaStore and returns the paths the
 * user ticks to the calling activity. onCreate reads optional limits from the launching intent. It
 * then loads files at once if storage read permission is already held, or later from
 * onRequestPermissionsResult once the permission is granted. loadFiles builds the shared files
 * list and hands it to FileAdapter, whose filter swaps in name-matching subsets that hold the same
 * FileItem objects, so a selection made in a filtered view is also seen in files. The done menu
 * item gathers every selected path from files into the result intent and finishes.
 */
package com.sybebex.activities;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybebex.R;
import com.sybebex.file.FileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SybeBexActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Stays null until loadFiles runs, so code that uses it must check for null first.
     */
    private FileAdapter adapter;
    Toolbar toolbar;
    ActionBar actionBar;
    Context context;
    RecyclerView recyclerView;
    TextView emptyView;

    /**
     * Declaring it final with a constant initializer makes it a compile-time constant, which is
     * what lets it serve as the case label in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 1;

    /**
     * -1 means no count limit: selectedCount starts at 0 and only rises on accepted selections, so
     * it never equals -1 when a selection is checked.
     */
    int maxSelectionLimit = -1;
    /**
     * -1 turns the size check off; otherwise it is compared against each FileItem's MediaStore
     * SIZE value.
     */
    long sizeLimit = -1;
    /**
     * Set by loadFiles and also used as the adapter's full item list, so the done handler sees
     * selection flags set through the adapter.
     */
    List<FileItem> files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        context =this;

        // Both limits are optional extras; when an extra is absent, the -1 default above applies.
        if(getIntent().hasExtra("maxSelectionLimit"))
        {
            maxSelectionLimit = getIntent().getExtras().getInt("maxSelectionLimit");
        }
        if(getIntent().hasExtra("sizeLimit"))
        {
            sizeLimit = getIntent().getExtras().getLong("sizeLimit");
        }
        //We use a custom toolbar and set it as the actionbar
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setTitle("Select a Document");

        emptyView = findViewById(R.id.tvNoFileData);
        recyclerView = (RecyclerView) findViewById(R.id.rvFiles);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Below Android M no request is made here, so files are loaded only if the check already
        // reports the permission as granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadFiles();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
        }
    }

    private void loadFiles() {
        files = new ArrayList<>();
        String[] projection = {MediaStore.Files.FileColumns.PARENT, "bucket_display_name", MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.TITLE };
        // Matching uses a case-sensitive endsWith on the path, so "Notes.TXT" is not picked up
        // unless ".TXT" is in the list; a supportedFileTypeExtensions extra replaces these
        // defaults entirely.
        String[] extensions = new String[]{ ".pdf", ".ppt", ".pptx",".xlsx", ".xls", ".doc", ".docx", ".txt"};
        if(getIntent().hasExtra("supportedFileTypeExtensions") && getIntent().getExtras().getStringArray("supportedFileTypeExtensions")!=null){
            extensions = getIntent().getExtras().getStringArray("supportedFileTypeExtensions");
        }

        // No selection arguments are given, so every external file row is returned, newest first,
        // and filtering happens in the loop below.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                projection,
                null,
                null,
                "date_added DESC");

        while (cursor.moveToNext()) {

            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            String bucket = cursor.getString(cursor.getColumnIndexOrThrow("bucket_display_name"));
            // Rows whose folder name is null or starts with a dot are dropped before the extension
            // is checked.
            if (bucket != null && !bucket.startsWith(".")) {

                boolean found = false;
                for (String extension : extensions) {
                    if (path != null && path.endsWith(extension)) {
                        found = true;
                        break;
                    }
                }
                // Rows with a null DATA value are skipped here and by the extension check above.
                if (path != null && found) {
                    files.add(new FileItem(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)),
                                    cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)),
                                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))));

                }
            }
        }
        cursor.close();
        // With no matches, only the empty-state text is shown; an adapter is still attached below.
        if(files.size()==0){
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            //first Order by extension
            Collections.sort(files, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem o1, FileItem o2) {
                    return compareByExtension(o1, o2);
                }
                // Collections.sort is stable, so files with the same extension keep the
                // newest-first order from the query, and the groups run alphabetically, for
                // example doc, then pdf, then txt.
                public int compareByExtension (FileItem f1, FileItem f2){
                    return f1.extension.compareToIgnoreCase(f2.extension);
                }
            });
        }
        // The adapter is created even for an empty list, which lets search queries run against it
        // without special cases.
        adapter = new FileAdapter(files);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        // Ties the search field to this activity's searchable configuration; onQueryTextChange
        // below does the actual filtering.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit to the SearchView's default handling; the list is already
        // filtered on each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (adapter != null) {
            // Filter runs performFiltering off the main thread and applies the result later, so
            // the list may update after this returns.
            adapter.getFilter().filter(query);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            hideKeyboard();
            // Covers a denied permission, where files is null, and an empty listing; the activity
            // closes without calling setResult.
            if(files==null || files.size()==0){
                finish();
                return true;
            }
            List<String> selectedPaths = new ArrayList<>();
            // Walks files rather than the filtered view, so items hidden by the current search are
            // still returned if selected.
            for(FileItem file : files){
                if(file.selected)
                    selectedPaths.add(file.path);
            }


            String[] strArray  = selectedPaths.toArray(new String[selectedPaths.size()]);
            Intent data = new Intent();
            // The caller reads the chosen paths from this extra key; the array is empty if nothing
            // was ticked.
            data.putExtra("selectedFilePathArray", strArray);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        // After the done branch finishes the activity, control still reaches the superclass call
        // and returns its result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the soft keyboard, for example one opened by the search field, before the activity
     * finishes.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only this request's result is handled here; other codes go to the superclass.
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadFiles();
                }
                else {
                    Toast.makeText(context, "Permission to access storage was denied!\n App is not able to get your files!", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keeps two lists: items, the full list, and visibleItems, what is shown now, which is either
     * items itself or a filtered copy holding the same FileItem objects.
     */
    public class FileAdapter extends RecyclerView.Adapter implements Filterable {


        /**
         * Counts accepted selections across all items, including ones the current filter hides; it
         * drives the limit check and the toolbar title.
         */
        int selectedCount = 0;

        private List<FileItem> items;
        private List<FileItem> visibleItems;
        private NameFilter filter;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, final int position) {
            FileAdapter.FileViewHolder viewHolder = (FileAdapter.FileViewHolder) recyclerViewHolder;

            bindRow(viewHolder, position);
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createRowHolder(viewGroup, i);
        }
        /**
         * Both fields start as the same list, so the view shows everything until a filter result
         * replaces visibleItems.
         */
        public FileAdapter(List<FileItem> items) {
            this.items = items;
            this.visibleItems = items;
        }

        public FileAdapter.FileViewHolder createRowHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_file, parent, false);
            return  new FileAdapter.FileViewHolder(v);
        }

        public void bindRow(FileAdapter.FileViewHolder holder, int position) {

            // Positions index the filtered view, not the full list.
            FileItem item =  visibleItems.get(position);

            // extension is lower-case with no dot, so "Report.PDF" falls under "pdf"; the image
            // cases are reached only when the caller's extension list includes those types.
            switch (item.extension){
                case "pdf":
                    holder.icon.setImageResource(R.drawable.ic_pdf);
                    break;
                case "ppt":
                case "pptx":
                    holder.icon.setImageResource(R.drawable.ic_ppt);
                    break;
                case "xlsx":
                case "xls":
                    holder.icon.setImageResource(R.drawable.ic_excel);
                    break;
                case "doc":
                case "docx":
                    holder.icon.setImageResource(R.drawable.ic_word);
                    break;
                case "txt":
                    holder.icon.setImageResource(R.drawable.ic_text);
                    break;
                case "jpg":
                case "jpeg":
                case "png":
                case "bmp":
                case "gif":

                    holder.icon.setImageResource(R.drawable.ic_image);
                    break;
                default:
                    holder.icon.setImageResource(R.drawable.ic_unkown);
            }


            holder.nameView.setText(item.name);
            holder.sizeView.setText(Formatter.formatShortFileSize(context, item.size));
            holder.pathView.setText(item.path);


            // Holders are recycled, so the check mark and background must be reset on every bind,
            // or a reused row would keep the previous item's state.
            holder.checkBox.setChecked(item.selected);
            // set background color based on selection state
            holder.itemView.setBackgroundResource(item.selected? R.color.gray :android.R.color.white);

        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }
        /**
         * Returns whether the toggle may proceed and updates the count and title only then. With a
         * limit of 3 and 3 selected, a fourth selection is refused, while a deselection drops the
         * count to 2 and the title becomes "Selected: (2/3)". When sizeLimit is set, any file
         * larger than it is refused.
         */
        boolean updateSelection(boolean isSelected, long fileSize) {
            if (selectedCount == maxSelectionLimit && isSelected){
                Toast.makeText(context, "You can select up to "+maxSelectionLimit+" File(s)", Toast.LENGTH_SHORT).show();
                return false;
            }
            else if(sizeLimit!=-1 && fileSize>sizeLimit){

                Toast.makeText(context, "You can't file with size more than "+Formatter.formatShortFileSize(context, sizeLimit), Toast.LENGTH_SHORT).show();
                return false;
            }
            selectedCount = isSelected ? selectedCount + 1 : selectedCount - 1;
            if(maxSelectionLimit==-1)
                actionBar.setTitle("Selected: " + selectedCount);
            else
                actionBar.setTitle("Selected: (" + selectedCount +"/"+ maxSelectionLimit+")");
            return true;
        }

        @Override
        public Filter getFilter() {
            // Created once on first use and reused for later queries.
            if (filter == null) {
                filter = new NameFilter();
            }
            return filter;
        }

        class FileViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;
            TextView nameView;
            TextView sizeView;
            TextView pathView;
            AppCompatCheckBox checkBox;
            FileViewHolder(View v) {
                super(v);

                this.icon = (ImageView) v.findViewById(R.id.ivFile);

                this.nameView = (TextView) v.findViewById(R.id.tvName);
                this.sizeView = (TextView) v.findViewById(R.id.tvSize);
                this.pathView = (TextView) v.findViewById(R.id.tvPath);

                this.checkBox = (AppCompatCheckBox) v.findViewById(R.id.cbSelect);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns NO_POSITION while the row is detached or its
                        // data is being updated, so such clicks are ignored.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

                        // The toggle happens only when updateSelection accepts it; a refused
                        // selection has not changed selectedCount.
                        if(updateSelection(!visibleItems.get(getAdapterPosition()).selected,visibleItems.get(getAdapterPosition()).size)){
                            // The flag is set on the shared FileItem, so the change is kept when
                            // the filter changes and is read by the done handler.
                            visibleItems.get(getAdapterPosition()).selected = !visibleItems.get(getAdapterPosition()).selected;

                            checkBox.setChecked(visibleItems.get(getAdapterPosition()).selected);
                            view.setBackgroundResource(visibleItems.get(getAdapterPosition()).selected? R.color.gray :android.R.color.white);

                        }

                    }
                });

            }
        }
        /**
         * Matches the query anywhere in the item's name, ignoring case, and always searches the
         * full list rather than the current view.
         */
        private class NameFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null && constraint.length() > 0) {
                    ArrayList<FileItem> tempList = new ArrayList<>();

                    // keep the files whose name contains the query
                    for (FileItem user : items) {
                        // For example, the query "rep" keeps an item named "Annual Report".
                        if (user.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            tempList.add(user);
                        }
                    }

                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                } else {
                    // An empty or null query restores the full list object itself rather than a
                    // copy.
                    filterResults.count = items.size();
                    filterResults.values = items;
                }

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; the cast holds because items is the ArrayList built in
                // loadFiles and filtered results are ArrayLists too.
                visibleItems = (ArrayList<FileItem>) results.values;
                notifyDataSetChanged();
            }
        }
    }


}
