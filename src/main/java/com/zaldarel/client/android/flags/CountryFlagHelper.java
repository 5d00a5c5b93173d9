/*
 * Picks a flag drawable for an ImageView from a two-letter code. It tests the code against a
 * fixed, alphabetical chain of string literals, ignoring letter case, and each literal is tied to
 * the R.drawable resource of the same name, except "do", which maps to dodo. A matched code
 * records its resource id, and the view is updated once after the chain. A null code shows the un
 * drawable. Any other non-null code returns without touching the view, so the view keeps whatever
 * image it already had. Nothing is stored between calls, so calls can come in any order, but like
 * any Android view update they belong on the thread that owns the view.
 */
package com.zaldarel.client.android.flags;

import android.widget.ImageView;

import com.zaldarel.vpn.R;

/**
 * Declares a single static method and no fields, so the outcome of each call depends only on its
 * two arguments.
 */
public class CountryFlagHelper {
    /**
     * The result is a side effect on flagImage, never a return value. Matching is on the whole
     * string apart from letter case: "US" and "us" match, but " us", "usa" or "u" do not.
     * flagImage is dereferenced only on a match or a null code. A null view paired with an unknown
     * non-null code therefore returns quietly, while a null view in the other cases throws
     * NullPointerException.
     */
    public static void setCountryFlag(ImageView flagImage, String bestServer) {
        // Has no initial value. Every branch that falls through to the final setImageResource
        // assigns it, and the two branches that do not assign it end in return. That is what lets
        // the compiler accept it as definitely assigned at the end of the method.
        int flag;
        // The literal is the receiver, so a null bestServer never throws here.
        // String.equalsIgnoreCase returns false for a null argument, which carries null past every
        // test in the chain to the final else.
        if ("ad".equalsIgnoreCase(bestServer)) {
            // Tests run top to bottom and the first match wins. Because every literal in the chain
            // is distinct, their order changes only how many comparisons run, not which drawable
            // is picked.
            flag = R.drawable.ad;
        } else
        if ("ae".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ae;
        } else
        if ("af".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.af;
        } else
        if ("ag".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ag;
        } else
        if ("ai".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ai;
        } else
        if ("al".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.al;
        } else
        if ("am".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.am;
        } else
        if ("an".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.an;
        } else
        if ("ao".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ao;
        } else
        if ("aq".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.aq;
        } else
        if ("ar".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ar;
        } else
        if ("as".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.as;
        } else
        if ("at".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.at;
        } else
        if ("au".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.au;
        } else
        if ("aw".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.aw;
        } else
        if ("az".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.az;
        } else
        if ("ba".equalsIgnoreCase(bestServer)) {
            // Trace for "BA": every literal from "ad" to "az" compares false, and this is the
            // first true test. flag becomes R.drawable.ba, and control skips all remaining else
            // branches and goes straight to setImageResource at the end.
            flag = R.drawable.ba;
        } else
        if ("bb".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bb;
        } else
        if ("bd".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bd;
        } else
        if ("be".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.be;
        } else
        if ("bf".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bf;
        } else
        if ("bg".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bg;
        } else
        if ("bh".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bh;
        } else
        if ("bi".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bi;
        } else
        if ("bj".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bj;
        } else
        if ("bm".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bm;
        } else
        if ("bn".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bn;
        } else
        if ("bo".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bo;
        } else
        if ("br".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.br;
        } else
        if ("bs".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bs;
        } else
        if ("bt".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bt;
        } else
        if ("bw".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bw;
        } else
        if ("by".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.by;
        } else
        if ("bz".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.bz;
        } else
        if ("ca".equalsIgnoreCase(bestServer)) {
            // Each R.drawable field is generated from a resource file. Renaming or deleting a flag
            // image therefore breaks compilation at its branch instead of failing at run time, and
            // a new branch needs its drawable to exist first.
            flag = R.drawable.ca;
        } else
        if ("cd".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.cd;
        } else
        if ("cf".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.cf;
        } else
        if ("cg".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.cg;
        } else
        if ("ch".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ch;
        } else
        if ("ci".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ci;
        } else
        if ("ck".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ck;
        } else
        if ("cl".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.cl;
        } else
        if ("cm".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.cm;
        } else
        if ("cn".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.cn;
        } else
        if ("co".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.co;
        } else
        if ("cr".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.cr;
        } else
        if ("cu".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.cu;
        } else
        if ("cv".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.cv;
        } else
        if ("cy".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.cy;
        } else
        if ("cz".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.cz;
        } else
        if ("de".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.de;
        } else
        if ("dj".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.dj;
        } else
        if ("dk".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.dk;
        } else
        if ("dm".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.dm;
        } else
        if ("do".equalsIgnoreCase(bestServer)) {
            // The resource for "do" is named dodo because do is a Java keyword and cannot be an
            // R.drawable field name. This is the one branch whose drawable name differs from its
            // code.
            flag = R.drawable.dodo;
        } else
        if ("dz".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.dz;
        } else
        if ("ec".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ec;
        } else
        if ("ee".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ee;
        } else
        if ("eg".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.eg;
        } else
        if ("eh".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.eh;
        } else
        if ("er".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.er;
        } else
        if ("es".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.es;
        } else
        if ("et".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.et;
        } else
        if ("fi".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.fi;
        } else
        if ("fj".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.fj;
        } else
        if ("fm".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.fm;
        } else
        if ("fo".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.fo;
        } else
        if ("fr".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.fr;
        } else
        if ("ga".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ga;
        } else
        if ("gb".equalsIgnoreCase(bestServer)) {
            // Only "gb" reaches this drawable. A value such as "uk" matches no literal in the
            // chain and ends in the unknown-code branch, so the view is left as it was.
            flag = R.drawable.gb;
        } else
        if ("gd".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gd;
        } else
        if ("ge".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ge;
        } else
        if ("gg".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gg;
        } else
        if ("gh".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gh;
        } else
        if ("gi".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gi;
        } else
        if ("gl".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gl;
        } else
        if ("gm".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gm;
        } else
        if ("gn".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gn;
        } else
        if ("gp".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gp;
        } else
        if ("gq".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gq;
        } else
        if ("gr".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gr;
        } else
        if ("gt".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gt;
        } else
        if ("gu".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gu;
        } else
        if ("gw".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gw;
        } else
        if ("gy".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.gy;
        } else
        if ("hk".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.hk;
        } else
        if ("hn".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.hn;
        } else
        if ("hr".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.hr;
        } else
        if ("ht".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ht;
        } else
        if ("hu".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.hu;
        } else
        if ("id".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.id;
        } else
        if ("ie".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ie;
        } else
        if ("il".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.il;
        } else
        if ("im".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.im;
        } else
        if ("in".equalsIgnoreCase(bestServer)) {
            // equalsIgnoreCase folds case character by character, independent of the default
            // locale. "IN" therefore still matches "in" on a device set to a Turkish locale, where
            // a locale-based lowercasing of the input would not.
            flag = R.drawable.in;
        } else
        if ("iq".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.iq;
        } else
        if ("ir".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ir;
        } else
        if ("is".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.is;
        } else
        if ("it".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.it;
        } else
        if ("je".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.je;
        } else
        if ("jm".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.jm;
        } else
        if ("jo".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.jo;
        } else
        if ("jp".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.jp;
        } else
        if ("ke".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ke;
        } else
        if ("kg".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.kg;
        } else
        if ("kh".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.kh;
        } else
        if ("ki".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ki;
        } else
        if ("km".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.km;
        } else
        if ("kn".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.kn;
        } else
        if ("kp".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.kp;
        } else
        if ("kr".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.kr;
        } else
        if ("kw".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.kw;
        } else
        if ("ky".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ky;
        } else
        if ("kz".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.kz;
        } else
        if ("la".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.la;
        } else
        if ("lb".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.lb;
        } else
        if ("lc".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.lc;
        } else
        if ("li".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.li;
        } else
        if ("lk".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.lk;
        } else
        if ("lr".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.lr;
        } else
        if ("ls".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ls;
        } else
        if ("lt".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.lt;
        } else
        if ("lu".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.lu;
        } else
        if ("lv".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.lv;
        } else
        if ("ly".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ly;
        } else
        if ("ma".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ma;
        } else
        if ("mc".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mc;
        } else
        if ("md".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.md;
        } else
        if ("me".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.me;
        } else
        if ("mg".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mg;
        } else
        if ("mh".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mh;
        } else
        if ("mk".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mk;
        } else
        if ("ml".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ml;
        } else
        if ("mm".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mm;
        } else
        if ("mn".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mn;
        } else
        if ("mo".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mo;
        } else
        if ("mq".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mq;
        } else
        if ("mr".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mr;
        } else
        if ("ms".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ms;
        } else
        if ("mt".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mt;
        } else
        if ("mu".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mu;
        } else
        if ("mv".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mv;
        } else
        if ("mw".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mw;
        } else
        if ("mx".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mx;
        } else
        if ("my".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.my;
        } else
        if ("mz".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.mz;
        } else
        if ("na".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.na;
        } else
        if ("nc".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.nc;
        } else
        if ("ne".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ne;
        } else
        if ("ng".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ng;
        } else
        if ("ni".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ni;
        } else
        if ("nl".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.nl;
        } else
        if ("no".equalsIgnoreCase(bestServer)) {
            // Case folding covers both letters, so "No", "nO" and "NO" all select this drawable,
            // exactly as "no" does.
            flag = R.drawable.no;
        } else
        if ("np".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.np;
        } else
        if ("nr".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.nr;
        } else
        if ("nz".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.nz;
        } else
        if ("om".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.om;
        } else
        if ("pa".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.pa;
        } else
        if ("pe".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.pe;
        } else
        if ("pf".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.pf;
        } else
        if ("pg".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.pg;
        } else
        if ("ph".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ph;
        } else
        if ("pk".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.pk;
        } else
        if ("pl".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.pl;
        } else
        if ("pr".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.pr;
        } else
        if ("ps".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ps;
        } else
        if ("pt".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.pt;
        } else
        if ("pw".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.pw;
        } else
        if ("py".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.py;
        } else
        if ("qa".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.qa;
        } else
        if ("re".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.re;
        } else
        if ("ro".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ro;
        } else
        if ("rs".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.rs;
        } else
        if ("ru".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ru;
        } else
        if ("rw".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.rw;
        } else
        if ("sa".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sa;
        } else
        if ("sb".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sb;
        } else
        if ("sc".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sc;
        } else
        if ("sd".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sd;
        } else
        if ("se".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.se;
        } else
        if ("sg".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sg;
        } else
        if ("si".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.si;
        } else
        if ("sk".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sk;
        } else
        if ("sl".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sl;
        } else
        if ("sm".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sm;
        } else
        if ("sn".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sn;
        } else
        if ("so".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.so;
        } else
        if ("sr".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sr;
        } else
        if ("st".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.st;
        } else
        if ("sv".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sv;
        } else
        if ("sy".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sy;
        } else
        if ("sz".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.sz;
        } else
        if ("tc".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.tc;
        } else
        if ("td".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.td;
        } else
        if ("tg".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.tg;
        } else
        if ("th".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.th;
        } else
        if ("tj".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.tj;
        } else
        if ("tl".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.tl;
        } else
        if ("tm".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.tm;
        } else
        if ("tn".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.tn;
        } else
        if ("to".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.to;
        } else
        if ("tr".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.tr;
        } else
        if ("tt".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.tt;
        } else
        if ("tv".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.tv;
        } else
        if ("tw".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.tw;
        } else
        if ("tz".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.tz;
        } else
        if ("ua".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ua;
        } else
        if ("ug".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ug;
        } else
        if ("un".equalsIgnoreCase(bestServer)) {
            // "un" is matched like any other code here, and the same drawable is also the fallback
            // for a null code below. "un", "UN" and null therefore all produce the same image,
            // though only the first two reach the shared setImageResource call.
            flag = R.drawable.un;
        } else
        if ("us".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.us;
        } else
        if ("uy".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.uy;
        } else
        if ("uz".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.uz;
        } else
        if ("va".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.va;
        } else
        if ("vc".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.vc;
        } else
        if ("ve".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ve;
        } else
        if ("vg".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.vg;
        } else
        if ("vi".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.vi;
        } else
        if ("vn".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.vn;
        } else
        if ("vu".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.vu;
        } else
        if ("ws".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ws;
        } else
        if ("ye".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.ye;
        } else
        if ("za".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.za;
        } else
        if ("zm".equalsIgnoreCase(bestServer)) {
            flag = R.drawable.zm;
        } else
        if ("zw".equalsIgnoreCase(bestServer)) {
            // This is the last literal in the chain. Any value that gets past this test is either
            // null or absent from the chain, and each such call has compared against every literal
            // above before reaching the two branches below.
            flag = R.drawable.zw;
        } else if (bestServer != null) {
            // Returning skips the final setImageResource, so the unassigned flag is never read on
            // this path.
            return;
        } else {
            // Only a null code gets here, because every equalsIgnoreCase test above returns false
            // for null. The view is set directly, since flag holds no value on this path.
            flagImage.setImageResource(R.drawable.un);
            // This return is required. Without it, control would reach the final setImageResource
            // with flag unassigned, which the compiler rejects as a read of a variable that is not
            // definitely assigned.
            return;
        }
        // This is the single point where a matched code updates the view, using the resource id
        // recorded by whichever branch matched first. For "zw", flag is R.drawable.zw when this
        // runs.
        flagImage.setImageResource(flag);
    }
}
