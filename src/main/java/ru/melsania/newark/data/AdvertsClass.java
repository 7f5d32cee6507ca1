/*
 * Gson models for the adverts API responses. Type is a tree of advert categories, where each
 * Sections node keeps its parent id and a list of child Sections. AdvertsList holds one page of
 * advert summaries, and AdvertsFull holds one advert in detail. A list entry points back into the
 * category tree through its type field, which uses the same Type.Sections class. Both advert
 * classes turn the server's timestamp, counted in seconds, into a Date by multiplying by 1000, and
 * the detailed advert flattens its extra photo records into plain source strings.
 */
package ru.melsania.newark.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdvertsClass {
    /*
   * Список типов объявлений
   * */
    public static class Type {
        @SerializedName("objects")
        public List<Sections> objects;

        public static class Sections {
            @SerializedName("parent")
            public int parent;
            @SerializedName("id")
            public int id;
            @SerializedName("type")
            public String type;
            @SerializedName("name")
            public String name;
            @SerializedName("sections")
            public List<Sections> sections;

            /**
             * Lets code build a node by hand; parent and sections keep their defaults, 0 and null.
             */
            public Sections(int id, String type, String name) {
                this.id = id;
                this.type = type;
                this.name = name;
            }
        }
    }

    /*
    * Список объявлений
    * */
    public class AdvertsList {
        @SerializedName("objects")
        public List<Sections> objects;

        public class Sections {
            @SerializedName("type")
            public Type.Sections type;
            @SerializedName("sections")
            public SectionsType sections_type;
            @SerializedName("category_text")
            public String category_text;
            @SerializedName("id")
            public int id;
            @SerializedName("title")
            public String title;
            @SerializedName("link")
            public String link;
            @SerializedName("highlight")
            public int highlight;
            @SerializedName("vip")
            public int vip;
            @SerializedName("hits")
            public int hits;
            @SerializedName("price")
            public int price;
            @SerializedName("photo")
            public String photo;
            @SerializedName("description")
            public String description;
            @SerializedName("contact")
            public String contact;
            @SerializedName("map")
            public int map;
            @SerializedName("phone")
            public String phone;
            @SerializedName("timestamp")
            public Long timestamp;

            /**
             * Seconds to milliseconds: a timestamp of 60 gives a Date one minute after the epoch.
             * The timestamp must be non-null, because unboxing a null Long throws.
             */
            public Date getDate() {
                return new Date(timestamp * 1000);
            }
        }

        /**
         * Its sections field holds one nested SectionsType, not a list, so nesting forms a single
         * chain rather than a tree.
         */
        public class SectionsType {
            @SerializedName("name")
            public String name;
            @SerializedName("sections")
            public SectionsType sections;
            @SerializedName("id")
            public int id;
            @SerializedName("parent")
            public int parent;
            @SerializedName("type")
            public String type;
        }
    }

    /*
    * Подробное объявление
    * */
    public class AdvertsFull {
        @SerializedName("objects")
        public Adverts objects;

        public class Adverts {
            @SerializedName("id")
            public int id;
            @SerializedName("title")
            public String title;
            @SerializedName("link")
            public String link;
            @SerializedName("highlight")
            public int highlight;
            @SerializedName("vip")
            public int vip;
            @SerializedName("hits")
            public int hits;
            @SerializedName("price")
            public int price;
            @SerializedName("category_text")
            public String category_text;
            @SerializedName("photo")
            public String photo;
            @SerializedName("description")
            public String description;
            @SerializedName("text")
            public String text;
            @SerializedName("contact")
            public String contact;
            @SerializedName("map")
            public int map;
            @SerializedName("phone")
            public String phone;
            @SerializedName("timestamp")
            public Long timestamp;
            /**
             * Optional block; getMorePhoto checks it for null before reading it.
             */
            @SerializedName("properties")
            public Properties properties;

            /**
             * Same seconds-to-milliseconds rule as the list entry, with the same need for a
             * non-null timestamp.
             */
            public Date getDate() {
                return new Date(timestamp * 1000);
            }

            /**
             * Copies each photo record's src, in order, into a new list, so two records give a
             * list of two strings. It returns null, not an empty list, when properties or
             * MORE_PHOTO is missing or the value list is empty, so callers must check for null. A
             * present MORE_PHOTO with a null value list throws.
             */
            public ArrayList<String> getMorePhoto() {
                ArrayList<String> morePhoto = null;
                if (properties != null && properties.MORE_PHOTO != null && properties.MORE_PHOTO.value.size() > 0) {
                    morePhoto = new ArrayList<String>();
                    for (Properties.MorePhoto.Value item : properties.MORE_PHOTO.value) {
                        morePhoto.add(item.src);
                    }
                }
                return morePhoto;
            }

            public class Properties {
                @SerializedName("MORE_PHOTO")
                public MorePhoto MORE_PHOTO;
                @SerializedName("GMAP")
                public GMAP GMAP;

                public class MorePhoto {
                    @SerializedName("value")
                    public List<Value> value;

                    public class Value {
                        @SerializedName("src")
                        public String src;
                    }
                }

                public class GMAP {
                    @SerializedName("value")
                    public String value;
                }
            }
        }
    }
}
