package br.com.alsavel.gloobplay.support;

import android.os.Parcelable;

import br.com.alsavel.gloobplay.models.Episode;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {


    /**
     * Interleaves the shorter list evenly through the longer one. If either list is null or empty,
     * the other input itself is returned (possibly null), not a copy.
     */
    public static List<Episode> mergeEpisodeLists(List<Episode> list1, List<Episode> list2) {
        List<Episode> ret = list1;

        if (list1 == null || list1.size() == 0) {
            ret = list2;
        } else if (list2 != null && list2.size() != 0) {

            ret = new ArrayList<>();
            List<Episode> maiorList = list1;
            List<Episode> menorList = list2;

            //Escolhe a lista maior e a lista menor
            if (list2.size() > list1.size()) {
                maiorList = list2;
                menorList = list1;
            }

            //Calcula o deslocamento entre os segmentos das lista menor que serão adicionados
            float tamMaiorList = maiorList.size();
            float tamManorList = menorList.size();
            // Example: with 6 and 2 items the step is 3, which gives L0 L1 S0 L2 L3 L4 S1 L5.
            float deslocamento = tamMaiorList / tamManorList;

            // A single item would otherwise land at the end. With a step of half the length it
            // goes mid-list: 4 items give L0 S0 L1 L2 L3.
            if (tamManorList == 1) {
                deslocamento = tamMaiorList / 2;
            }

            float procEvenList = deslocamento;
            //Quantidade de vezes que foi adicionado um item a lista menor
            int vezesIntercalou = 0;
            for (int i = 0; i < tamMaiorList; i++) {
                //Se tiver alcançado o deslocamento E a lista menor não tenha sido completamente percorrida. Adiciona o correpondente da lista menor
                if ((i + 1) >= procEvenList && vezesIntercalou < tamManorList) {
                    ret.add(menorList.get(vezesIntercalou));
                    vezesIntercalou++;

                    procEvenList = procEvenList + deslocamento;
                }
                ret.add(maiorList.get(i));

            }
            // Appends at most one item left over after the loop.
            if (vezesIntercalou < tamManorList) {
                ret.add(menorList.get(vezesIntercalou));
            }
        }

        return ret;
    }

    /**
     * Episode is Parcelable, so each item is added unchanged. A null list throws.
     */
    public static ArrayList<Parcelable> listToParcelableList(List<Episode> list) {

        ArrayList<Parcelable> parcelableList = new ArrayList<Parcelable>();

        for (int i = 0; i < list.size(); i++) {
            parcelableList.add(list.get(i));
        }
        return parcelableList;
    }

}
